// Stand-in for Minecraft's ParticleTypes (host).
package net.minecraft.core.particles;

public class ParticleTypes {
}
