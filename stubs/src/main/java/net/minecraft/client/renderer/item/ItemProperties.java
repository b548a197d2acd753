// Stand-in for Minecraft's ItemProperties (host).
package net.minecraft.client.renderer.item;

public class ItemProperties {
}
