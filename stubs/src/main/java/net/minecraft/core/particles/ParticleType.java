// Stand-in for Minecraft's ParticleType (host).
package net.minecraft.core.particles;

public abstract class ParticleType<T extends ParticleOptions> {
}
