/*
 * Gives GeckoLib fixed brokenarray paths for the geometry, texture and animation of an
 * AtlasEntity. The entity argument is unused, and AtlasStalkerModel points at these same three
 * files.
 */
package com.jalviren.array.client.models;

import com.jalviren.array.entity.AtlasEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class AtlasModel extends GeoModel<AtlasEntity> {
    @Override
    public ResourceLocation getModelResource(AtlasEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "geo/atlas.geo.json");
    }
    @Override
    public ResourceLocation getTextureResource(AtlasEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/atlas.png");
    }
    @Override
    public ResourceLocation getAnimationResource(AtlasEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "animations/atlas.animation.json");
    }
}
