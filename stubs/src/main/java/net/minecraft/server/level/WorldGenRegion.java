// Stand-in for Minecraft's WorldGenRegion (host).
package net.minecraft.server.level;

public class WorldGenRegion implements net.minecraft.world.level.WorldGenLevel {
}
