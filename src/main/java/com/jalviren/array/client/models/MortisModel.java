/*
 * Supplies GeckoLib with fixed asset locations for MortisEntity: the geometry, texture and
 * animation files all sit under the "brokenarray" namespace. None of the methods reads the entity
 * argument, so every instance renders the same way.
 */
package com.jalviren.array.client.models;

import com.jalviren.array.entity.MortisEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class MortisModel extends GeoModel<MortisEntity> {
    @Override
    public ResourceLocation getModelResource(MortisEntity entity) {
        // The path is relative to assets/brokenarray/, so the file must live at
        // assets/brokenarray/geo/mortis.geo.json.
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "geo/mortis.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(MortisEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/mortis.png");
    }

    @Override
    public ResourceLocation getAnimationResource(MortisEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "animations/mortis.animation.json");
    }
}
