// Stand-in for Minecraft's SmallFireball (host).
package net.minecraft.world.entity.projectile;

public class SmallFireball extends AbstractHurtingProjectile {
}
