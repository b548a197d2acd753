// Stand-in for Minecraft's BlockParticleOption (host).
package net.minecraft.core.particles;

public class BlockParticleOption implements ParticleOptions {
}
