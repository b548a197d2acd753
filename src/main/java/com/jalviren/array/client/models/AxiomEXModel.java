/*
 * Gives GeckoLib the geometry, texture and animation for an AxiomEXEntity. The three locations are
 * built once into static constants and returned on every call, so the getters create no objects
 * per render. The entity argument is unused.
 */
package com.jalviren.array.client.models;

import com.jalviren.array.entity.AxiomEXEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class AxiomEXModel extends GeoModel<AxiomEXEntity> {

    /**
     * These run during class initialisation, so a path that ResourceLocation rejects fails when
     * the class loads rather than at first render.
     */
    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath("brokenarray", "geo/axiom_ex.geo.json");
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/axiom_ex.png");
    private static final ResourceLocation ANIMATIONS = ResourceLocation.fromNamespaceAndPath("brokenarray", "animations/axiom_ex.animation.json");

    @Override
    public ResourceLocation getModelResource(AxiomEXEntity entity) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(AxiomEXEntity entity) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(AxiomEXEntity entity) {
        return ANIMATIONS;
    }
}
