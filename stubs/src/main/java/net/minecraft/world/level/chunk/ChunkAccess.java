// Stand-in for Minecraft's ChunkAccess (host).
package net.minecraft.world.level.chunk;

public abstract class ChunkAccess {
}
