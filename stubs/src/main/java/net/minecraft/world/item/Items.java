// Stand-in for Minecraft's Items (host).
package net.minecraft.world.item;

public class Items {
}
