/*
 * Points GeckoLib at the geometry, texture and animation assets for ObsoleteEntity under the
 * "brokenarray" namespace. None of the three methods reads the entity, so all instances share one
 * look.
 */
package com.jalviren.array.client.models;

import com.jalviren.array.entity.ObsoleteEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class ObsoleteModel extends GeoModel<ObsoleteEntity> {
    @Override
    public ResourceLocation getModelResource(ObsoleteEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "geo/obsolete.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(ObsoleteEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/obsolete.png");
    }

    @Override
    public ResourceLocation getAnimationResource(ObsoleteEntity entity) {
        // Bone names in this animation file must match those in geo/obsolete.geo.json, because
        // GeckoLib pairs animations with bones by name.
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "animations/obsolete.animation.json");
    }
}
