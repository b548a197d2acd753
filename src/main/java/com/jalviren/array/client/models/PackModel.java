/*
 * Feeds GeckoLib the assets for PackEntity. The geometry and animation are fixed, while the
 * texture is picked per entity from isClone(), so clones and originals differ only in their skin.
 */
package com.jalviren.array.client.models;

import com.jalviren.array.entity.PackEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class PackModel extends GeoModel<PackEntity> {

    @Override
    public ResourceLocation getModelResource(PackEntity pack) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "geo/pack.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(PackEntity pack) {
        // A clone gets pack_clone.png on the same geometry, so that texture must keep pack.png's
        // UV layout; a non-clone falls through to pack.png.
        if (pack.isClone()) {
            return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/pack_clone.png");
        }
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/pack.png");
    }

    @Override
    public ResourceLocation getAnimationResource(PackEntity pack) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "animations/pack.animation.json");
    }
}
