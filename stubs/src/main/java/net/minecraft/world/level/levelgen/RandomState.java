// Stand-in for Minecraft's RandomState (host).
package net.minecraft.world.level.levelgen;

public class RandomState {
}
