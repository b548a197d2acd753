// Stand-in for Minecraft's Direction (host).
package net.minecraft.core;

public enum Direction {
}
