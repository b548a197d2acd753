// Stand-in for Minecraft's AbstractSkeleton (host).
package net.minecraft.world.entity.monster;

public abstract class AbstractSkeleton extends Monster {
}
