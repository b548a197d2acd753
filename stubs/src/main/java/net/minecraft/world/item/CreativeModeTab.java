// Stand-in for Minecraft's CreativeModeTab (host).
package net.minecraft.world.item;

public class CreativeModeTab {
}
