// Stand-in for Minecraft's CameraType (host).
package net.minecraft.client;

public enum CameraType {
}
