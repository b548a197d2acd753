/*
 * Holds the key of the brokenarray:algorithm level, which AlgorithmSpawnHandler compares against a
 * player's destination dimension.
 */
package com.jalviren.array.world;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public class AlgorithmDimension {

    public static final ResourceKey<Level> ALGORITHM_DIM = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("brokenarray", "algorithm"));
}
