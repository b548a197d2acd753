// Stand-in for Minecraft's ParticleOptions (host).
package net.minecraft.core.particles;

public interface ParticleOptions {
}
