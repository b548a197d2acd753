// Stand-in for Minecraft's ArmorMaterial (host).
package net.minecraft.world.item;

public class ArmorMaterial {
}
