/*
 * Maps an AtlasPigEntity to fixed GeckoLib geometry, texture and animation paths in the
 * brokenarray namespace, ignoring the entity passed to each getter.
 */
package com.jalviren.array.client.models;

import com.jalviren.array.entity.passive.AtlasPigEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class AtlasPigModel extends GeoModel<AtlasPigEntity> {

    @Override
    public ResourceLocation getModelResource(AtlasPigEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "geo/fakepig.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(AtlasPigEntity entity) {
        // The texture uses fake_pig with an underscore while the geometry uses fakepig, so each
        // string must match its asset file name exactly.
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/fake_pig.png");
    }

    @Override
    public ResourceLocation getAnimationResource(AtlasPigEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "animations/pig_fake.animation.json");
    }
}
