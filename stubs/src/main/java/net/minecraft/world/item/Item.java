// Stand-in for Minecraft's Item (host).
package net.minecraft.world.item;

public class Item implements net.minecraft.world.level.ItemLike {
}
