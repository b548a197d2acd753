// Stand-in for Minecraft's AxeItem (host).
package net.minecraft.world.item;

public class AxeItem extends TieredItem {
}
