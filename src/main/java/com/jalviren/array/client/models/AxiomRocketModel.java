/*
 * Maps an AxiomRocketEntity to its own rocket geometry and texture. For animation it uses a
 * generically named empty.animation.json instead of a rocket-specific file.
 */
package com.jalviren.array.client.models;

import com.jalviren.array.entity.AxiomRocketEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class AxiomRocketModel extends GeoModel<AxiomRocketEntity> {
    @Override
    public ResourceLocation getModelResource(AxiomRocketEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "geo/axiom_rocket.geo.json");
    }
    @Override
    public ResourceLocation getTextureResource(AxiomRocketEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/axiom_rocket.png");
    }
    @Override
    public ResourceLocation getAnimationResource(AxiomRocketEntity entity) {
        // GeoModel requires an animation resource from every model, so this path must still
        // resolve to a loadable file.
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "animations/empty.animation.json");
    }
}
