/*
 * Gives GeckoLib constant geometry, texture and animation locations for ZeroBZeroEntity, none of
 * which depends on the entity passed in.
 */
package com.jalviren.array.client.models;

import com.jalviren.array.entity.ZeroBZeroEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class ZeroBZeroModel extends GeoModel<ZeroBZeroEntity> {
    @Override
    public ResourceLocation getModelResource(ZeroBZeroEntity entity) {
        // The asset files are named 0b0 rather than after the class, so they must sit at
        // geo/0b0.geo.json and the matching texture and animation paths.
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "geo/0b0.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(ZeroBZeroEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/0b0.png");
    }

    @Override
    public ResourceLocation getAnimationResource(ZeroBZeroEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "animations/0b0.animation.json");
    }
}
