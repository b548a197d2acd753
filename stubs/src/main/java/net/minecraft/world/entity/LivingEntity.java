// Stand-in for Minecraft's LivingEntity (host).
package net.minecraft.world.entity;

public abstract class LivingEntity extends Entity {
}
