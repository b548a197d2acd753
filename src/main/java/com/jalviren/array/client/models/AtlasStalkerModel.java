/*
 * Renders an AtlasStalkerEntity with exactly the geometry, texture and animation files that
 * AtlasModel uses for AtlasEntity. The two therefore look alike, and changing one of those asset
 * files affects both.
 */
package com.jalviren.array.client.models;

import com.jalviren.array.entity.AtlasStalkerEntity;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import software.bernie.geckolib.model.GeoModel;

/**
 * OnlyIn(Dist.CLIENT) keeps this class out of the dedicated server distribution, so server-side
 * code must not reference it.
 */
@OnlyIn(Dist.CLIENT)
public class AtlasStalkerModel extends GeoModel<AtlasStalkerEntity> {
    @Override
    public ResourceLocation getModelResource(AtlasStalkerEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "geo/atlas.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(AtlasStalkerEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/atlas.png");
    }

    @Override
    public ResourceLocation getAnimationResource(AtlasStalkerEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "animations/atlas.animation.json");
    }
}
