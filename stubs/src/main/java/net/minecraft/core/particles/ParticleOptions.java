// Stand-in for Minecraft's ParticleOptions (host): what a particle spawn asks for.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
