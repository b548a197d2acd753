/*
 * Points GeckoLib at fixed geometry, texture and animation files for VesselPigEntity, all in the
 * "brokenarray" namespace and shared by every instance.
 */
package com.jalviren.array.client.models;

import com.jalviren.array.entity.vessel.VesselPigEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class VesselPigModel extends GeoModel<VesselPigEntity> {
    @Override
    public ResourceLocation getModelResource(VesselPigEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "geo/fakepig.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(VesselPigEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/fake_pig.png");
    }

    @Override
    public ResourceLocation getAnimationResource(VesselPigEntity entity) {
        // This file is named pig_fake, the reverse order of fakepig and fake_pig above, so
        // renaming the assets means updating each string separately.
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "animations/pig_fake.animation.json");
    }
}
