/*
 * Supplies constant GeckoLib geometry, texture and animation locations for VesselHorseEntity; none
 * of them depends on the entity passed in.
 */
package com.jalviren.array.client.models;

import com.jalviren.array.entity.vessel.VesselHorseEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class VesselHorseModel extends GeoModel<VesselHorseEntity> {
    @Override
    public ResourceLocation getModelResource(VesselHorseEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "geo/fakehorse.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(VesselHorseEntity entity) {
        // The texture sits in a fake_horse subfolder and is always the brown one; since the entity
        // is not read, every instance renders brown.
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/fake_horse/fake_horse_brown.png");
    }

    @Override
    public ResourceLocation getAnimationResource(VesselHorseEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "animations/horse_fake.animation.json");
    }
}
