// Stand-in for Minecraft's LargeFireball (host).
package net.minecraft.world.entity.projectile;

public class LargeFireball extends AbstractHurtingProjectile {
}
