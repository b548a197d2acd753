// Stand-in for Minecraft's Particle (host).
package net.minecraft.client.particle;

public abstract class Particle {
}
