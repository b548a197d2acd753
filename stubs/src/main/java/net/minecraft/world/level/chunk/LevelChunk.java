// Stand-in for Minecraft's LevelChunk (host).
package net.minecraft.world.level.chunk;

public class LevelChunk extends ChunkAccess {
}
