// Stand-in for Minecraft's Blocks (host).
package net.minecraft.world.level.block;

public class Blocks {
}
