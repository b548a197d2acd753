/*
 * Gives GeckoLib the kernel geometry, texture and animation files for a KernelEntity.
 * FriendlyKernelModel returns these exact three paths, so editing the kernel assets changes both
 * entities' appearance.
 */
package com.jalviren.array.client.models;

import com.jalviren.array.entity.KernelEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class KernelModel extends GeoModel<KernelEntity> {
    @Override
    public ResourceLocation getModelResource(KernelEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "geo/kernel.geo.json");
    }
    @Override
    public ResourceLocation getTextureResource(KernelEntity entity) {
        // This is a constant path; the entity passed in is ignored.
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/kernel.png");
    }
    @Override
    public ResourceLocation getAnimationResource(KernelEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "animations/kernel.animation.json");
    }
}
