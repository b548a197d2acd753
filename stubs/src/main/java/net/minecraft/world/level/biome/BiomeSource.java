// Stand-in for Minecraft's BiomeSource (host).
package net.minecraft.world.level.biome;

public class BiomeSource {
}
