// Stand-in for Minecraft's AgeableMob (host).
package net.minecraft.world.entity;

public abstract class AgeableMob extends PathfinderMob {
}
