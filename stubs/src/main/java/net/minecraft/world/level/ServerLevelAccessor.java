// Stand-in for Minecraft's ServerLevelAccessor (host).
package net.minecraft.world.level;

public interface ServerLevelAccessor extends LevelAccessor {
}
