/*
 * Resolves the GeckoLib assets for StellanEntity to three fixed paths under "brokenarray". No
 * per-entity state is checked, so all instances render with one set of geometry, texture and
 * animation.
 */
package com.jalviren.array.client.models;

import com.jalviren.array.entity.StellanEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class StellanModel extends GeoModel<StellanEntity> {

    @Override
    public ResourceLocation getModelResource(StellanEntity stellanEntity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "geo/stellan.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(StellanEntity stellanEntity) {
        // Resolves to assets/brokenarray/textures/entity/stellan.png; the texture size has to
        // match what geo/stellan.geo.json declares for its UVs.
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/stellan.png");
    }

    @Override
    public ResourceLocation getAnimationResource(StellanEntity stellanEntity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "animations/stellan.animation.json");
    }
}
