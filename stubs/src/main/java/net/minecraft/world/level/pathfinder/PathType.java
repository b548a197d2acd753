// Stand-in for Minecraft's PathType (host).
package net.minecraft.world.level.pathfinder;

public enum PathType {
}
