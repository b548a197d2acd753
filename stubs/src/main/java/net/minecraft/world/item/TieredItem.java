// Stand-in for Minecraft's TieredItem (host).
package net.minecraft.world.item;

public class TieredItem extends Item {
}
