/*
 * Supplies the GeckoLib renderer for AtlasSheepEntity with one geometry file, one texture and one
 * animation file, all fixed brokenarray paths.
 */
package com.jalviren.array.client.models;

import com.jalviren.array.entity.passive.AtlasSheepEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class AtlasSheepModel extends GeoModel<AtlasSheepEntity> {

    @Override
    public ResourceLocation getModelResource(AtlasSheepEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "geo/fakesheep.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(AtlasSheepEntity entity) {
        // No per-entity state is read, so every sheep gets this same single skin.
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/fake_sheep.png");
    }

    @Override
    public ResourceLocation getAnimationResource(AtlasSheepEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "animations/sheep_fake.animation.json");
    }
}
