// Stand-in for Minecraft's ChunkGenerator (host).
package net.minecraft.world.level.chunk;

public abstract class ChunkGenerator {
}
