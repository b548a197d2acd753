/*
 * Returns fixed GeckoLib asset locations for VesselSkeletonEntity, covering geometry, texture and
 * animation under the "brokenarray" namespace with no per-entity choice.
 */
package com.jalviren.array.client.models;

import com.jalviren.array.entity.vessel.VesselSkeletonEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class VesselSkeletonModel extends GeoModel<VesselSkeletonEntity> {
    @Override
    public ResourceLocation getModelResource(VesselSkeletonEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "geo/fakeskeleton.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(VesselSkeletonEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/fake_skeleton.png");
    }

    @Override
    public ResourceLocation getAnimationResource(VesselSkeletonEntity entity) {
        // Resolves to assets/brokenarray/animations/skeleton_fake.animation.json; its bone names
        // must match those in geo/fakeskeleton.geo.json for the animations to move anything.
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "animations/skeleton_fake.animation.json");
    }
}
