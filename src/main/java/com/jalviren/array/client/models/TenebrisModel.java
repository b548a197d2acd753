/*
 * Hands GeckoLib three constant resource locations for TenebrisEntity, so geometry, texture and
 * animation are identical for every tenebris whatever its state.
 */
package com.jalviren.array.client.models;

import com.jalviren.array.entity.TenebrisEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class TenebrisModel extends GeoModel<TenebrisEntity> {

    @Override
    public ResourceLocation getModelResource(TenebrisEntity tenebris) {
        // Paths are lowercase because ResourceLocation accepts only lowercase letters, digits and
        // a few symbols in paths; a mixed-case file name could not be referenced.
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "geo/tenebris.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(TenebrisEntity tenebris) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/tenebris.png");
    }

    @Override
    public ResourceLocation getAnimationResource(TenebrisEntity tenebris) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "animations/tenebris.animation.json");
    }
}
