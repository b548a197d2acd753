// Stand-in for Minecraft's SpectralArrow (host).
package net.minecraft.world.entity.projectile;

public class SpectralArrow extends AbstractArrow {
}
