// Stand-in for Minecraft's WorldGenLevel (host).
package net.minecraft.world.level;

public interface WorldGenLevel extends ServerLevelAccessor {
}
