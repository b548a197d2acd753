// Stand-in for Minecraft's ItemInHandRenderer (host): passed to held-item layers; draws nothing.
package net.minecraft.client.renderer;

public class ItemInHandRenderer {
}
