// Stand-in for Minecraft's WorldGenLevel (host): a level as seen during world generation.
package net.minecraft.world.level;

public interface WorldGenLevel extends ServerLevelAccessor {
}
