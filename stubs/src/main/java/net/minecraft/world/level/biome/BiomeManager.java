// Stand-in for Minecraft's BiomeManager (host).
package net.minecraft.world.level.biome;

public class BiomeManager {
}
