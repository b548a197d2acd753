/*
 * Supplies GeckoLib with the three resources it needs to draw an AnskyEntity: the geometry file,
 * the skin texture and the animation file, all under the brokenarray namespace. No getter reads
 * the entity argument, so every Ansky renders with the same assets.
 */
package com.jalviren.array.client.models;

import com.jalviren.array.entity.AnskyEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class AnskyModel extends GeoModel<AnskyEntity> {
    @Override
    public ResourceLocation getModelResource(AnskyEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "geo/ansky.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(AnskyEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/ansky.png");
    }

    @Override
    public ResourceLocation getAnimationResource(AnskyEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "animations/ansky.animation.json");
    }
}
