// Stand-in for Minecraft's WitherSkeleton (host).
package net.minecraft.world.entity.monster;

public class WitherSkeleton extends AbstractSkeleton {
}
