// Stand-in for Minecraft's AbstractHurtingProjectile (host).
package net.minecraft.world.entity.projectile;

public abstract class AbstractHurtingProjectile extends Projectile {
}
