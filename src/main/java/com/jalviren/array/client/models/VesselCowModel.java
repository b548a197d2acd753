/*
 * Gives GeckoLib fixed asset locations for VesselCowEntity under "brokenarray". The entity is not
 * consulted, so every instance renders with the same geometry, texture and animation.
 */
package com.jalviren.array.client.models;

import com.jalviren.array.entity.vessel.VesselCowEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class VesselCowModel extends GeoModel<VesselCowEntity> {
    @Override
    public ResourceLocation getModelResource(VesselCowEntity entity) {
        // The three file names follow different patterns (fakecow, fake_cow and cow_fake), so each
        // string must match its file exactly.
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "geo/fakecow.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(VesselCowEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/fake_cow.png");
    }

    @Override
    public ResourceLocation getAnimationResource(VesselCowEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "animations/cow_fake.animation.json");
    }
}
