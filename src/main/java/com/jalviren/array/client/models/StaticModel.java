/*
 * Gives GeckoLib constant locations for the geometry, texture and animation of StaticEntity. All
 * three are in the "brokenarray" namespace and do not depend on the entity passed in.
 */
package com.jalviren.array.client.models;

import com.jalviren.array.entity.StaticEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class StaticModel extends GeoModel<StaticEntity> {

    @Override
    public ResourceLocation getModelResource(StaticEntity staticEntity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "geo/static.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(StaticEntity staticEntity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/static.png");
    }

    @Override
    public ResourceLocation getAnimationResource(StaticEntity staticEntity) {
        // Any animation the entity plays by name is looked up in this file, so each such name must
        // be defined in static.animation.json.
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "animations/static.animation.json");
    }
}
