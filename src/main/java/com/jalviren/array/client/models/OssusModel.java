/*
 * Returns constant GeckoLib asset locations for OssusEntity, so every ossus uses the same
 * geometry, texture and animation regardless of its state.
 */
package com.jalviren.array.client.models;

import com.jalviren.array.entity.OssusEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class OssusModel extends GeoModel<OssusEntity> {

    @Override
    public ResourceLocation getModelResource(OssusEntity ossus) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "geo/ossus.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(OssusEntity ossus) {
        // Ossus has its own texture; the reinforced variant points at separate reinforcedossus
        // files rather than sharing these.
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/ossus.png");
    }

    @Override
    public ResourceLocation getAnimationResource(OssusEntity ossus) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "animations/ossus.animation.json");
    }
}
