/*
 * Points GeckoLib at the fake villager geometry, texture and animation files in the brokenarray
 * namespace for each AtlasVillagerEntity. The entity argument is never read.
 */
package com.jalviren.array.client.models;

import com.jalviren.array.entity.passive.AtlasVillagerEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class AtlasVillagerModel extends GeoModel<AtlasVillagerEntity> {

    @Override
    public ResourceLocation getModelResource(AtlasVillagerEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "geo/fakevillager.geo.json");
    }

    /**
     * One texture serves every instance; unlike AtlasHorseModel, no index selects among skins.
     */
    @Override
    public ResourceLocation getTextureResource(AtlasVillagerEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/fake_villager.png");
    }

    @Override
    public ResourceLocation getAnimationResource(AtlasVillagerEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "animations/villager_fake.animation.json");
    }
}
