// Stand-in for Minecraft's SpriteSet (host).
package net.minecraft.client.particle;

public interface SpriteSet {
}
