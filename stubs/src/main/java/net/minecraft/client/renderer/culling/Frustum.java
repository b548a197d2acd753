// Stand-in for Minecraft's Frustum (host): the camera view volume; everything counts as visible.
package net.minecraft.client.renderer.culling;

public class Frustum {
}
