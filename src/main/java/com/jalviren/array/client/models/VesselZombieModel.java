/*
 * Gives GeckoLib three fixed asset locations for VesselZombieEntity, so geometry, texture and
 * animation are the same for every instance.
 */
package com.jalviren.array.client.models;

import com.jalviren.array.entity.vessel.VesselZombieEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class VesselZombieModel extends GeoModel<VesselZombieEntity> {
    @Override
    public ResourceLocation getModelResource(VesselZombieEntity entity) {
        // The geometry name runs together as fakezombie, while the texture uses fake_zombie and
        // the animation zombie_fake; each must match its file exactly.
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "geo/fakezombie.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(VesselZombieEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/fake_zombie.png");
    }

    @Override
    public ResourceLocation getAnimationResource(VesselZombieEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "animations/zombie_fake.animation.json");
    }
}
