// Stand-in for Minecraft's Level (host).
package net.minecraft.world.level;

public abstract class Level implements LevelAccessor {
}
