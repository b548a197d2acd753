// Stand-in for Minecraft's BiomeManager (host): biome lookup during generation (nothing is computed).
package net.minecraft.world.level.biome;

public class BiomeManager {
}
