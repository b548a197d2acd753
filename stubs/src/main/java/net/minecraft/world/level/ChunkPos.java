// Stand-in for Minecraft's ChunkPos (host).
package net.minecraft.world.level;

public class ChunkPos {
}
