/*
 * Returns fixed brokenarray asset paths that GeckoLib loads to build, skin and animate an
 * AtlasSkeletonEntity. None of the three getters inspects the entity.
 */
package com.jalviren.array.client.models;

import com.jalviren.array.entity.hostile.AtlasSkeletonEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class AtlasSkeletonModel extends GeoModel<AtlasSkeletonEntity> {

    @Override
    public ResourceLocation getModelResource(AtlasSkeletonEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "geo/fakeskeleton.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(AtlasSkeletonEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/fake_skeleton.png");
    }

    @Override
    public ResourceLocation getAnimationResource(AtlasSkeletonEntity entity) {
        // Paths are relative to the namespace's assets root; this one resolves to
        // brokenarray:animations/skeleton_fake.animation.json.
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "animations/skeleton_fake.animation.json");
    }

}
