// Stand-in for Minecraft's Projectile (host).
package net.minecraft.world.entity.projectile;

public abstract class Projectile extends net.minecraft.world.entity.Entity {
}
