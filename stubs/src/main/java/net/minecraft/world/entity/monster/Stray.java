// Stand-in for Minecraft's Stray (host).
package net.minecraft.world.entity.monster;

public class Stray extends AbstractSkeleton {
}
