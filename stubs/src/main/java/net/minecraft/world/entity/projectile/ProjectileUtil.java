// Stand-in for Minecraft's ProjectileUtil (host).
package net.minecraft.world.entity.projectile;

public class ProjectileUtil {
}
