// Stand-in for Minecraft's ParticleRenderType (host).
package net.minecraft.client.particle;

public interface ParticleRenderType {
}
