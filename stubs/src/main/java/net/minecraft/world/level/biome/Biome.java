// Stand-in for Minecraft's Biome (host): a biome, known by its registry key.
package net.minecraft.world.level.biome;

public class Biome {
}
