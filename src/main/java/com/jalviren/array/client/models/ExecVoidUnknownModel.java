/*
 * Supplies fixed GeckoLib resources for an ExecVoidUnknownEntity, kept apart from ExecVoidModel's
 * files: its geometry, texture and animation all carry the unknown suffix.
 */
package com.jalviren.array.client.models;

import com.jalviren.array.entity.ExecVoidUnknownEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class ExecVoidUnknownModel extends GeoModel<ExecVoidUnknownEntity> {
    @Override
    public ResourceLocation getModelResource(ExecVoidUnknownEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "geo/exec_void_unknown.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(ExecVoidUnknownEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/exec_void_unknown.png");
    }

    @Override
    public ResourceLocation getAnimationResource(ExecVoidUnknownEntity entity) {
        // As in ExecVoidModel, the animation name drops the underscores used by the geometry and
        // texture paths, giving theexecvoidunknown.
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "animations/theexecvoidunknown.animation.json");
    }
}
