/*
 * Maps VesselSheepEntity to constant GeckoLib assets, so every instance uses one geometry, one
 * texture and one animation file regardless of its state.
 */
package com.jalviren.array.client.models;

import com.jalviren.array.entity.vessel.VesselSheepEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class VesselSheepModel extends GeoModel<VesselSheepEntity> {
    @Override
    public ResourceLocation getModelResource(VesselSheepEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "geo/fakesheep.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(VesselSheepEntity entity) {
        // The same fake_sheep.png is returned for every sheep, because no entity state is read
        // before choosing it.
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/fake_sheep.png");
    }

    @Override
    public ResourceLocation getAnimationResource(VesselSheepEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "animations/sheep_fake.animation.json");
    }
}
