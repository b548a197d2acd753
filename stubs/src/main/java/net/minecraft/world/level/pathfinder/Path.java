// Stand-in for Minecraft's Path (host).
package net.minecraft.world.level.pathfinder;

public class Path {
}
