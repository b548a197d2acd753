// Stand-in for Minecraft's ChunkGeneratorStructureState (host): structure placement state (none is computed).
package net.minecraft.world.level.chunk;

public class ChunkGeneratorStructureState {
}
