/*
 * Supplies fixed GeckoLib geometry, texture and animation locations for ReinforcedOssusEntity. The
 * argument is never read, so the choice is the same for every instance.
 */
package com.jalviren.array.client.models;

import com.jalviren.array.entity.ReinforcedOssusEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class ReinforcedOssusModel extends GeoModel<ReinforcedOssusEntity> {

    @Override
    public ResourceLocation getModelResource(ReinforcedOssusEntity reinforcedOssusEntity) {
        // These paths run the two words together as reinforcedossus, so asset files named
        // reinforced_ossus would not be found.
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "geo/reinforcedossus.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(ReinforcedOssusEntity reinforcedOssusEntity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/reinforcedossus.png");
    }

    @Override
    public ResourceLocation getAnimationResource(ReinforcedOssusEntity reinforcedOssusEntity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "animations/reinforcedossus.animation.json");
    }
}
