// Stand-in for Minecraft's Heightmap (host).
package net.minecraft.world.level.levelgen;

public class Heightmap {
}
