// Stand-in for Minecraft's ItemStack (host).
package net.minecraft.world.item;

public class ItemStack {
}
