// Stand-in for Minecraft's PathfinderMob (host).
package net.minecraft.world.entity;

public abstract class PathfinderMob extends Mob {
}
