// Stand-in for Minecraft's MultiBufferSource (host).
package net.minecraft.client.renderer;

public interface MultiBufferSource {
}
