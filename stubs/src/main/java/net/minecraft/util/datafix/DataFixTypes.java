// Stand-in for Minecraft's DataFixTypes (host).
package net.minecraft.util.datafix;

public enum DataFixTypes {
}
