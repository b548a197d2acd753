// Stand-in for Minecraft's DimensionType (host): a dimension's fixed time, sky, ceiling, vertical extent and the id of its sky and fog effects.
package net.minecraft.world.level.dimension;

import java.util.OptionalLong;
import net.minecraft.resources.ResourceLocation;

public record DimensionType(OptionalLong fixedTime, boolean hasSkyLight, boolean hasCeiling, int minY, int height, ResourceLocation effectsLocation) {
}
