// Stand-in for Minecraft's AbstractArrow (host).
package net.minecraft.world.entity.projectile;

public abstract class AbstractArrow extends Projectile {
}
