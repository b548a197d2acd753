/*
 * Maps an AtlasCowEntity to its GeckoLib geometry, texture and animation files in the brokenarray
 * namespace, returning fixed paths whatever entity is passed in.
 */
package com.jalviren.array.client.models;

import com.jalviren.array.entity.passive.AtlasCowEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class AtlasCowModel extends GeoModel<AtlasCowEntity> {

    @Override
    public ResourceLocation getModelResource(AtlasCowEntity entity) {
        // The three asset stems differ (fakecow, fake_cow, cow_fake), so each string must match
        // its own file name exactly when assets are renamed.
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "geo/fakecow.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(AtlasCowEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/fake_cow.png");
    }

    @Override
    public ResourceLocation getAnimationResource(AtlasCowEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "animations/cow_fake.animation.json");
    }
}
