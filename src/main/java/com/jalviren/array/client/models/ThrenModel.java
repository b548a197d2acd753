/*
 * Maps ThrenEntity to fixed GeckoLib assets (geometry, texture and animation), all under the
 * "brokenarray" namespace and never varied per entity.
 */
package com.jalviren.array.client.models;

import com.jalviren.array.entity.ThrenEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class ThrenModel extends GeoModel<ThrenEntity> {

    @Override
    public ResourceLocation getModelResource(ThrenEntity thren) {
        // Resolves to assets/brokenarray/geo/thren.geo.json; the animation file below must name
        // the same bones.
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "geo/thren.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(ThrenEntity thren) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/thren.png");
    }

    @Override
    public ResourceLocation getAnimationResource(ThrenEntity thren) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "animations/thren.animation.json");
    }
}
