/*
 * Returns fixed brokenarray geometry, texture and animation paths so GeckoLib can build, skin and
 * animate each IrisEntity. No getter uses the entity parameter.
 */
package com.jalviren.array.client.models;

import com.jalviren.array.entity.IrisEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class IrisModel extends GeoModel<IrisEntity> {
    @Override
    public ResourceLocation getModelResource(IrisEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "geo/iris.geo.json");
    }
    @Override
    public ResourceLocation getTextureResource(IrisEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/iris.png");
    }
    @Override
    public ResourceLocation getAnimationResource(IrisEntity entity) {
        // Each call builds a new ResourceLocation from the same two string literals.
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "animations/iris.animation.json");
    }
}
