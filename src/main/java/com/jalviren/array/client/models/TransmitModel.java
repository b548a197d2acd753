/*
 * Supplies GeckoLib with constant geometry, texture and animation locations for TransmitEntity.
 * The argument is not read, so every transmit looks the same.
 */
package com.jalviren.array.client.models;

import com.jalviren.array.entity.TransmitEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class TransmitModel extends GeoModel<TransmitEntity> {

    @Override
    public ResourceLocation getModelResource(TransmitEntity transmit) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "geo/transmit.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(TransmitEntity transmit) {
        // If this texture is absent at runtime, the game shows its missing-texture pattern instead
        // of failing, so a wrong path shows up visually.
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/transmit.png");
    }

    @Override
    public ResourceLocation getAnimationResource(TransmitEntity transmit) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "animations/transmit.animation.json");
    }
}
