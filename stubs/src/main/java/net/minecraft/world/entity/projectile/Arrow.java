// Stand-in for Minecraft's Arrow (host).
package net.minecraft.world.entity.projectile;

public class Arrow extends AbstractArrow {
}
