// Stand-in for Minecraft's GenerationStep (host).
package net.minecraft.world.level.levelgen;

public class GenerationStep {
}
