// Stand-in for Minecraft's RenderType (host).
package net.minecraft.client.renderer;

public abstract class RenderType {
}
