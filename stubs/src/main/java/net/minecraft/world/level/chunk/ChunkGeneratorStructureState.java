// Stand-in for Minecraft's ChunkGeneratorStructureState (host).
package net.minecraft.world.level.chunk;

public class ChunkGeneratorStructureState {
}
