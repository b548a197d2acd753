/*
 * Resolves GeckoLib resources for an AtlasHorseEntity, picking a base coat texture and an optional
 * markings overlay from integer indices the entity exposes for rendering. Geometry and animation
 * paths are fixed, and two lookup tables turn the clamped indices into file-name suffixes.
 */
package com.jalviren.array.client.models;

import com.jalviren.array.entity.passive.AtlasHorseEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class AtlasHorseModel extends GeoModel<AtlasHorseEntity> {

    /**
     * Entries map by position, so index 0 is white and 6 is dark_brown; reordering changes the
     * texture each index selects.
     */
    private static final String[] VARIANT_NAMES = {"white", "creamy", "chestnut", "brown", "black", "gray", "dark_brown"};
    private static final String[] MARKINGS_NAMES = {"none", "white", "whitefield", "whitedots", "blackdots"};

    @Override
    public ResourceLocation getModelResource(AtlasHorseEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "geo/fakehorse.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(AtlasHorseEntity entity) {
        // Clamping into 0..6 keeps array access from throwing: -1 gives white, 9 gives dark_brown,
        // 2 gives chestnut.
        int variant = Math.max(0, Math.min(entity.getVariantForRenderer(), VARIANT_NAMES.length - 1));
        return ResourceLocation.fromNamespaceAndPath("brokenarray",
                "textures/entity/fake_horse/fake_horse_" + VARIANT_NAMES[variant] + ".png");
    }

    @Override
    public ResourceLocation getAnimationResource(AtlasHorseEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "animations/horse_fake.animation.json");
    }

    public static ResourceLocation getMarkingsTexture(AtlasHorseEntity entity) {
        // Clamps into 0..4 the same way, so 7 yields blackdots and any negative value falls to 0.
        int markings = Math.max(0, Math.min(entity.getMarkingsForRenderer(), MARKINGS_NAMES.length - 1));
        // Index 0, none, has no texture file, so callers get null and must handle it.
        if (markings == 0) return null;
        return ResourceLocation.fromNamespaceAndPath("brokenarray",
                "textures/entity/fake_horse/fake_horse_markings_" + MARKINGS_NAMES[markings] + ".png");
    }
}
