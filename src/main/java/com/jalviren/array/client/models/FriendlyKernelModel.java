/*
 * Renders a FriendlyKernelEntity with the same kernel geometry, texture and animation files that
 * KernelModel uses. The friendly and plain kernels therefore look identical, and any edit to those
 * assets affects both.
 */
package com.jalviren.array.client.models;

import com.jalviren.array.entity.FriendlyKernelEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class FriendlyKernelModel extends GeoModel<FriendlyKernelEntity> {
    @Override
    public ResourceLocation getModelResource(FriendlyKernelEntity entity) {
        // Only the generic type parameter separates this class from KernelModel.
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "geo/kernel.geo.json");
    }
    @Override
    public ResourceLocation getTextureResource(FriendlyKernelEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/kernel.png");
    }
    @Override
    public ResourceLocation getAnimationResource(FriendlyKernelEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "animations/kernel.animation.json");
    }
}
