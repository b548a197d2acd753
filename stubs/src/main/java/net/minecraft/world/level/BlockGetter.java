// Stand-in for Minecraft's BlockGetter (host).
package net.minecraft.world.level;

public interface BlockGetter extends LevelHeightAccessor {
}
