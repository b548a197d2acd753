// Stand-in for Minecraft's LevelHeightAccessor (host).
package net.minecraft.world.level;

public interface LevelHeightAccessor {
}
