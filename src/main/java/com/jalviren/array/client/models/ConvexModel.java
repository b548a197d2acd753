/*
 * Gives GeckoLib fixed brokenarray paths for the geometry, texture and animation of a
 * ConvexEntity. No getter reads the entity, so all Convex instances share one look.
 */
package com.jalviren.array.client.models;

import com.jalviren.array.entity.ConvexEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class ConvexModel extends GeoModel<ConvexEntity> {
    @Override
    public ResourceLocation getModelResource(ConvexEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "geo/convex.geo.json");
    }
    @Override
    public ResourceLocation getTextureResource(ConvexEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/convex.png");
    }
    @Override
    public ResourceLocation getAnimationResource(ConvexEntity entity) {
        // Each call builds a new ResourceLocation from the same two strings.
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "animations/convex.animation.json");
    }
}
