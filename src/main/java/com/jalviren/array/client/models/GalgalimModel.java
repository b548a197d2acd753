/*
 * Supplies GeckoLib with fixed brokenarray paths to the galgalim geometry, texture and animation
 * files. Every GalgalimEntity resolves to the same three files, since the entity argument goes
 * unread.
 */
package com.jalviren.array.client.models;

import com.jalviren.array.entity.GalgalimEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class GalgalimModel extends GeoModel<GalgalimEntity> {
    @Override
    public ResourceLocation getModelResource(GalgalimEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "geo/galgalim.geo.json");
    }
    @Override
    public ResourceLocation getTextureResource(GalgalimEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/galgalim.png");
    }
    @Override
    public ResourceLocation getAnimationResource(GalgalimEntity entity) {
        // The path is relative to the namespace's assets folder and resolves to
        // brokenarray:animations/galgalim.animation.json.
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "animations/galgalim.animation.json");
    }
}
