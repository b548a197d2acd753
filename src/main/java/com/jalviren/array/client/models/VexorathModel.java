/*
 * Maps VexorathEntity to constant GeckoLib geometry, texture and animation locations in the
 * "brokenarray" namespace, chosen without looking at the entity.
 */
package com.jalviren.array.client.models;

import com.jalviren.array.entity.VexorathEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class VexorathModel extends GeoModel<VexorathEntity> {
    @Override
    public ResourceLocation getModelResource(VexorathEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "geo/vexorath.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(VexorathEntity entity) {
        // Resolves to assets/brokenarray/textures/entity/vexorath.png; the texture dimensions must
        // agree with those declared in geo/vexorath.geo.json.
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/vexorath.png");
    }

    @Override
    public ResourceLocation getAnimationResource(VexorathEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "animations/vexorath.animation.json");
    }
}
