// Stand-in for Minecraft's LevelStem (host).
package net.minecraft.world.level.dimension;

public class LevelStem {
}
