/*
 * Three resource keys for brokenarray:the_finale, one in each of the dimension, dimension type and
 * level stem registries, so other code can look up the same location in each.
 */
package com.jalviren.array.world;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;

/**
 * Resource keys for The Finale dimension.
 */
public class FinaleDimension {

    /**
     * This is the key a ServerLevel is fetched by; the other two name its type and stem entries
     * under the same path.
     */
    public static final ResourceKey<Level> FINALE_DIM = ResourceKey.create(
        Registries.DIMENSION,
        ResourceLocation.fromNamespaceAndPath("brokenarray", "the_finale")
    );

    public static final ResourceKey<DimensionType> FINALE_DIM_TYPE = ResourceKey.create(
        Registries.DIMENSION_TYPE,
        ResourceLocation.fromNamespaceAndPath("brokenarray", "the_finale")
    );

    public static final ResourceKey<LevelStem> FINALE_STEM = ResourceKey.create(
        Registries.LEVEL_STEM,
        ResourceLocation.fromNamespaceAndPath("brokenarray", "the_finale")
    );
}
