// Stand-in for Minecraft's Enchantments (host).
package net.minecraft.world.item.enchantment;

public class Enchantments {
}
