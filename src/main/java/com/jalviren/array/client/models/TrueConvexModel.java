/*
 * Chooses between two asset sets for TrueConvexEntity by its form. When getForm() equals
 * FORM_HAZEL, GeckoLib receives the hazel geometry, texture and animation; for any other form
 * value it receives the true_convex set. The locations are static constants built once, and the
 * three methods share one test, so parts of the two sets never mix.
 */
package com.jalviren.array.client.models;

import com.jalviren.array.entity.TrueConvexEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class TrueConvexModel extends GeoModel<TrueConvexEntity> {

    /**
     * Each true_convex location has a hazel partner; the files within one set must fit each other,
     * but the two sets can differ freely.
     */
    private static final ResourceLocation MODEL_TRUE_CONVEX = ResourceLocation.fromNamespaceAndPath("brokenarray", "geo/true_convex.geo.json");
    private static final ResourceLocation MODEL_HAZEL        = ResourceLocation.fromNamespaceAndPath("brokenarray", "geo/hazel.geo.json");
    private static final ResourceLocation TEX_TRUE_CONVEX    = ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/true_convex.png");
    private static final ResourceLocation TEX_HAZEL          = ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/hazel.png");
    private static final ResourceLocation ANIM_TRUE_CONVEX   = ResourceLocation.fromNamespaceAndPath("brokenarray", "animations/true_convex.animation.json");
    private static final ResourceLocation ANIM_HAZEL         = ResourceLocation.fromNamespaceAndPath("brokenarray", "animations/hazel.animation.json");

    @Override
    public ResourceLocation getModelResource(TrueConvexEntity entity) {
        // Only an exact match with FORM_HAZEL selects hazel; any other form value falls back to
        // the true_convex model.
        return entity.getForm() == TrueConvexEntity.FORM_HAZEL ? MODEL_HAZEL : MODEL_TRUE_CONVEX;
    }

    @Override
    public ResourceLocation getTextureResource(TrueConvexEntity entity) {
        return entity.getForm() == TrueConvexEntity.FORM_HAZEL ? TEX_HAZEL : TEX_TRUE_CONVEX;
    }

    @Override
    public ResourceLocation getAnimationResource(TrueConvexEntity entity) {
        return entity.getForm() == TrueConvexEntity.FORM_HAZEL ? ANIM_HAZEL : ANIM_TRUE_CONVEX;
    }
}
