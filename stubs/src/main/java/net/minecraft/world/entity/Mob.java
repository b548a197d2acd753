// Stand-in for Minecraft's Mob (host).
package net.minecraft.world.entity;

public abstract class Mob extends LivingEntity {
}
