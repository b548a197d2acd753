/*
 * Chooses between two complete asset sets for a BroadcastEntity, a normal set and a uwu set, based
 * on the entity's isAprilFoolsForRenderer flag. All six locations are built once as constants, and
 * each getter only tests the flag and returns one of a pair.
 */
package com.jalviren.array.client.models;

import com.jalviren.array.entity.BroadcastEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class BroadcastModel extends GeoModel<BroadcastEntity> {

    private static final ResourceLocation MODEL_NORMAL = ResourceLocation.fromNamespaceAndPath("brokenarray", "geo/broadcast.geo.json");
    private static final ResourceLocation MODEL_UWU = ResourceLocation.fromNamespaceAndPath("brokenarray", "geo/broadcast_uwu.geo.json");
    private static final ResourceLocation TEXTURE_NORMAL = ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/broadcast.png");
    private static final ResourceLocation TEXTURE_UWU = ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/broadcast_uwu.png");
    private static final ResourceLocation ANIM_NORMAL = ResourceLocation.fromNamespaceAndPath("brokenarray", "animations/broadcast.animation.json");
    private static final ResourceLocation ANIM_UWU = ResourceLocation.fromNamespaceAndPath("brokenarray", "animations/broadcast_uwu.animation.json");

    /**
     * The three getters test the flag separately, so the geometry, texture and animation each
     * switch on their own call. The uwu files must line up with one another, since they are paired
     * only when the flag is true.
     */
    @Override
    public ResourceLocation getModelResource(BroadcastEntity entity) {
        return entity.isAprilFoolsForRenderer() ? MODEL_UWU : MODEL_NORMAL;
    }
    @Override
    public ResourceLocation getTextureResource(BroadcastEntity entity) {
        return entity.isAprilFoolsForRenderer() ? TEXTURE_UWU : TEXTURE_NORMAL;
    }
    @Override
    public ResourceLocation getAnimationResource(BroadcastEntity entity) {
        return entity.isAprilFoolsForRenderer() ? ANIM_UWU : ANIM_NORMAL;
    }
}
