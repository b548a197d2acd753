// Stand-in for Minecraft's Frustum (host).
package net.minecraft.client.renderer.culling;

public class Frustum {
}
