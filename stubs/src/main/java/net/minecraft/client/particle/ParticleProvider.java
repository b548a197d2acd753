// Stand-in for Minecraft's ParticleProvider (host).
package net.minecraft.client.particle;

public interface ParticleProvider<T extends net.minecraft.core.particles.ParticleOptions> {
}
