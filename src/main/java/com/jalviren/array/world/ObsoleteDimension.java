/*
 * Holds the resource key for the brokenarray:obsolete dimension, so handlers compare dimensions
 * against one shared constant.
 */
package com.jalviren.array.world;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * Key of the Obsolete dimension.
 */
public class ObsoleteDimension {

    /**
     * Compared with equals against event destinations such as PlayerChangedDimensionEvent.getTo.
     */
    public static final ResourceKey<Level> OBSOLETE_DIM =
            ResourceKey.create(
                    Registries.DIMENSION,
                    ResourceLocation.fromNamespaceAndPath("brokenarray", "obsolete")
            );
}
