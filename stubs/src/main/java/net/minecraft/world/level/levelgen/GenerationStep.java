// Stand-in for Minecraft's GenerationStep (host): the carving steps of world generation.
package net.minecraft.world.level.levelgen;

public class GenerationStep {
    public enum Carving {
        AIR,
        LIQUID;
    }
}
