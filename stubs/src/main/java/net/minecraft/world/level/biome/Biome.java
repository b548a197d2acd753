// Stand-in for Minecraft's Biome (host).
package net.minecraft.world.level.biome;

public class Biome {
}
