// Stand-in for Minecraft's TextureSheetParticle (host).
package net.minecraft.client.particle;

public abstract class TextureSheetParticle extends Particle {
}
