// Stand-in for Minecraft's BlockItem (host).
package net.minecraft.world.item;

public class BlockItem extends Item {
}
