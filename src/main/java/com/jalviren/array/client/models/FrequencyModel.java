/*
 * Points GeckoLib at the frequency geometry, texture and animation files under brokenarray for a
 * FrequencyEntity. The three getters return constant paths and never consult the entity passed in.
 */
package com.jalviren.array.client.models;

import com.jalviren.array.entity.FrequencyEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class FrequencyModel extends GeoModel<FrequencyEntity> {
    @Override
    public ResourceLocation getModelResource(FrequencyEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "geo/frequency.geo.json");
    }
    @Override
    public ResourceLocation getTextureResource(FrequencyEntity entity) {
        // The texture lives under textures/entity/, alongside the other entity skins referenced in
        // this package.
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/frequency.png");
    }
    @Override
    public ResourceLocation getAnimationResource(FrequencyEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "animations/frequency.animation.json");
    }
}
