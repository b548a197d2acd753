/*
 * Maps an AtlasZombieEntity to fixed brokenarray geometry, texture and animation paths for
 * GeckoLib. Each getter builds a fresh ResourceLocation per call instead of returning a cached
 * constant as AxiomEXModel does.
 */
package com.jalviren.array.client.models;

import com.jalviren.array.entity.hostile.AtlasZombieEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class AtlasZombieModel extends GeoModel<AtlasZombieEntity> {

    @Override
    public ResourceLocation getModelResource(AtlasZombieEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "geo/fakezombie.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(AtlasZombieEntity entity) {
        // The texture uses fake_zombie, while the geometry uses fakezombie and the animation uses
        // zombie_fake.
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/fake_zombie.png");
    }

    @Override
    public ResourceLocation getAnimationResource(AtlasZombieEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "animations/zombie_fake.animation.json");
    }
}
