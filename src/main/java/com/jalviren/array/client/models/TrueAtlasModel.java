/*
 * Swaps TrueAtlasEntity between two complete asset sets according to its phase. While the phase is
 * PHASE_JACOB or PHASE_REVEAL, GeckoLib gets the jacob geometry, texture and animation; in any
 * other phase it gets the true_atlas set. The six locations are built once as static constants,
 * and all three methods apply the same test, so geometry, texture and animation switch together.
 */
package com.jalviren.array.client.models;

import com.jalviren.array.entity.TrueAtlasEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class TrueAtlasModel extends GeoModel<TrueAtlasEntity> {
    private static final ResourceLocation MODEL_JACOB  = ResourceLocation.fromNamespaceAndPath("brokenarray", "geo/jacob.geo.json");
    private static final ResourceLocation MODEL_ATLAS  = ResourceLocation.fromNamespaceAndPath("brokenarray", "geo/true_atlas.geo.json");
    private static final ResourceLocation TEX_JACOB    = ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/jacob.png");
    private static final ResourceLocation TEX_ATLAS    = ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/true_atlas.png");
    private static final ResourceLocation ANIM_JACOB  = ResourceLocation.fromNamespaceAndPath("brokenarray", "animations/jacob.animation.json");
    private static final ResourceLocation ANIM_ATLAS  = ResourceLocation.fromNamespaceAndPath("brokenarray", "animations/true_atlas.animation.json");

    @Override
    public ResourceLocation getModelResource(TrueAtlasEntity ent) {
        // The phase is read once into a local. For example, a phase equal to PHASE_REVEAL picks
        // MODEL_JACOB, while any value other than the two named phases picks MODEL_ATLAS.
        int ph = ent.getPhase();
        return (ph == TrueAtlasEntity.PHASE_JACOB || ph == TrueAtlasEntity.PHASE_REVEAL) ? MODEL_JACOB : MODEL_ATLAS;
    }
    @Override
    public ResourceLocation getTextureResource(TrueAtlasEntity ent) {
        int ph = ent.getPhase();
        // This condition must stay identical to the one in getModelResource; otherwise a jacob
        // texture would be mapped onto true_atlas geometry.
        return (ph == TrueAtlasEntity.PHASE_JACOB || ph == TrueAtlasEntity.PHASE_REVEAL) ? TEX_JACOB : TEX_ATLAS;
    }
    @Override
    public ResourceLocation getAnimationResource(TrueAtlasEntity ent) {
        int ph = ent.getPhase();
        return (ph == TrueAtlasEntity.PHASE_JACOB || ph == TrueAtlasEntity.PHASE_REVEAL) ? ANIM_JACOB : ANIM_ATLAS;
    }
}
