// Stand-in for Minecraft's DustParticleOptions (host).
package net.minecraft.core.particles;

public class DustParticleOptions implements ParticleOptions {
}
