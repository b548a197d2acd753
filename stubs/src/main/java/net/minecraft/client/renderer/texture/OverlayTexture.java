// Stand-in for Minecraft's OverlayTexture (host).
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
}
