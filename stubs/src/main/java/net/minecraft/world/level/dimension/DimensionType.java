// Stand-in for Minecraft's DimensionType (host): a dimension's fixed time, sky, ceiling and vertical extent.
package net.minecraft.world.level.dimension;

import java.util.OptionalLong;

public record DimensionType(OptionalLong fixedTime, boolean hasSkyLight, boolean hasCeiling, int minY, int height) {
}
