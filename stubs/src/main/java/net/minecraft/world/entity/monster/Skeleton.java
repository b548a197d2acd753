// Stand-in for Minecraft's Skeleton (host).
package net.minecraft.world.entity.monster;

public class Skeleton extends AbstractSkeleton {
}
