/*
 * Maps ObsoleteTendrilEntity to its GeckoLib assets: a geometry file, a texture and an animation
 * file. All three are fixed paths in the "brokenarray" namespace and do not depend on the
 * tendril's state.
 */
package com.jalviren.array.client.models;

import com.jalviren.array.entity.ObsoleteTendrilEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class ObsoleteTendrilModel extends GeoModel<ObsoleteTendrilEntity> {

    @Override
    public ResourceLocation getModelResource(ObsoleteTendrilEntity tendril) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "geo/obsolete_tendril.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(ObsoleteTendrilEntity tendril) {
        // The texture's UV layout has to fit geo/obsolete_tendril.geo.json, because the geometry
        // supplies the UVs the renderer samples.
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/obsolete_tendril.png");
    }

    @Override
    public ResourceLocation getAnimationResource(ObsoleteTendrilEntity tendril) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "animations/obsolete_tendril.animation.json");
    }
}
