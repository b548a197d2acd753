/*
 * Supplies fixed brokenarray geometry, texture and animation paths so GeckoLib can draw an
 * AxiomEntity. Every instance resolves to the same three files because the entity argument is
 * ignored.
 */
package com.jalviren.array.client.models;

import com.jalviren.array.entity.AxiomEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class AxiomModel extends GeoModel<AxiomEntity> {
    @Override
    public ResourceLocation getModelResource(AxiomEntity entity) {
        // This file is separate from axiom_ex.geo.json, which AxiomEXModel uses.
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "geo/axiom.geo.json");
    }
    @Override
    public ResourceLocation getTextureResource(AxiomEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/axiom.png");
    }
    @Override
    public ResourceLocation getAnimationResource(AxiomEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "animations/axiom.animation.json");
    }
}
