/*
 * Maps an ExecVoidEntity to its GeckoLib geometry, texture and animation files in the brokenarray
 * namespace, returning the same paths for every instance.
 */
package com.jalviren.array.client.models;

import com.jalviren.array.entity.ExecVoidEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class ExecVoidModel extends GeoModel<ExecVoidEntity> {
    @Override
    public ResourceLocation getModelResource(ExecVoidEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "geo/exec_void.geo.json");
    }
    @Override
    public ResourceLocation getTextureResource(ExecVoidEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/exec_void.png");
    }
    @Override
    public ResourceLocation getAnimationResource(ExecVoidEntity entity) {
        // The animation stem is theexecvoid, not exec_void like the geometry and texture, so
        // renaming either style must be reflected here.
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "animations/theexecvoid.animation.json");
    }
}
