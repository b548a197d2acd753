/*
 * Supplies GeckoLib with constant geometry, texture and animation paths for VesselVillagerEntity.
 * The entity argument is never read, so all instances share them.
 */
package com.jalviren.array.client.models;

import com.jalviren.array.entity.vessel.VesselVillagerEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class VesselVillagerModel extends GeoModel<VesselVillagerEntity> {
    @Override
    public ResourceLocation getModelResource(VesselVillagerEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "geo/fakevillager.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(VesselVillagerEntity entity) {
        // Resolves to textures/entity/fake_villager.png, whose UV layout has to fit
        // geo/fakevillager.geo.json, because the geometry supplies the UVs.
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/fake_villager.png");
    }

    @Override
    public ResourceLocation getAnimationResource(VesselVillagerEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "animations/villager_fake.animation.json");
    }
}
