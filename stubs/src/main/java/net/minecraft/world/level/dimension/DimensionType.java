// Stand-in for Minecraft's DimensionType (host).
package net.minecraft.world.level.dimension;

public class DimensionType {
}
