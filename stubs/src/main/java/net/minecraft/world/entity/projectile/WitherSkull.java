// Stand-in for Minecraft's WitherSkull (host).
package net.minecraft.world.entity.projectile;

public class WitherSkull extends AbstractHurtingProjectile {
}
