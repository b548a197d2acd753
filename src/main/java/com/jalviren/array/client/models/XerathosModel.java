/*
 * Supplies fixed GeckoLib asset paths for XerathosEntity (one geometry, one texture and one
 * animation file), shared by every instance.
 */
package com.jalviren.array.client.models;

import com.jalviren.array.entity.XerathosEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class XerathosModel extends GeoModel<XerathosEntity> {

    @Override
    public ResourceLocation getModelResource(XerathosEntity xerathos) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "geo/xerathos.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(XerathosEntity xerathos) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/xerathos.png");
    }

    @Override
    public ResourceLocation getAnimationResource(XerathosEntity xerathos) {
        // Animations the entity plays are looked up by name in this file, so each one must be
        // defined in xerathos.animation.json.
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "animations/xerathos.animation.json");
    }
}
