// Stand-in for Minecraft's SwordItem (host).
package net.minecraft.world.item;

public class SwordItem extends TieredItem {
}
