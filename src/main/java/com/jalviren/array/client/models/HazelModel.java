/*
 * Maps a HazelEntity to constant GeckoLib geometry, texture and animation locations in the
 * brokenarray namespace. Nothing about the entity changes which files are used.
 */
package com.jalviren.array.client.models;

import com.jalviren.array.entity.HazelEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class HazelModel extends GeoModel<HazelEntity> {
    @Override
    public ResourceLocation getModelResource(HazelEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "geo/hazel.geo.json");
    }
    @Override
    public ResourceLocation getTextureResource(HazelEntity entity) {
        // A single skin serves every HazelEntity, with no index lookup as in AtlasHorseModel.
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/hazel.png");
    }
    @Override
    public ResourceLocation getAnimationResource(HazelEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "animations/hazel.animation.json");
    }
}
