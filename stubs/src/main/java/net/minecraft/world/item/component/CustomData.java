// Stand-in for Minecraft's CustomData (host).
package net.minecraft.world.item.component;

public class CustomData {
}
