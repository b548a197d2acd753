/*
 * Maps a LilIntegryEntity to its fixed lil_integry geometry, texture and animation files under
 * brokenarray. Every getter ignores the entity, so all instances render with the same assets.
 */
package com.jalviren.array.client.models;

import com.jalviren.array.entity.LilIntegryEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class LilIntegryModel extends GeoModel<LilIntegryEntity> {
    @Override
    public ResourceLocation getModelResource(LilIntegryEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "geo/lil_integry.geo.json");
    }
    @Override
    public ResourceLocation getTextureResource(LilIntegryEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/lil_integry.png");
    }
    @Override
    public ResourceLocation getAnimationResource(LilIntegryEntity entity) {
        // All three paths share the lil_integry stem, so renaming the assets means updating each
        // string here.
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "animations/lil_integry.animation.json");
    }
}
