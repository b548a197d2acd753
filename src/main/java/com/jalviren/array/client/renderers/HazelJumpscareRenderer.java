/*
 * Draws the jumpscare entity with Hazel's geometry and animations by wrapping a HazelModel in a
 * GeoModel typed for the jumpscare entity. It always uses the plain hazel.png texture, the same
 * one HazelRenderer picks for an untamed Hazel.
 */
package com.jalviren.array.client.renderers;

import com.jalviren.array.client.models.HazelModel;
import com.jalviren.array.entity.HazelJumpscareEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class HazelJumpscareRenderer extends GeoEntityRenderer<HazelJumpscareEntity> {

    public HazelJumpscareRenderer(EntityRendererProvider.Context context) {
        super(context, new JumpscareModelAdapter());
        this.shadowRadius = 0.3f;
    }

    @Override
    public ResourceLocation getTextureLocation(HazelJumpscareEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/hazel.png");
    }

    /**
     * An adapter is needed because HazelModel is a GeoModel for a different entity type. Each
     * getter forwards to one shared inner instance and passes null in place of an entity, so the
     * inner getters must not read their argument.
     */
    private static class JumpscareModelAdapter extends GeoModel<HazelJumpscareEntity> {
        private final HazelModel inner = new HazelModel();

        @Override
        public ResourceLocation getModelResource(HazelJumpscareEntity animatable) {
            return inner.getModelResource(null);
        }

        @Override
        public ResourceLocation getTextureResource(HazelJumpscareEntity animatable) {
            return inner.getTextureResource(null);
        }

        @Override
        public ResourceLocation getAnimationResource(HazelJumpscareEntity animatable) {
            return inner.getAnimationResource(null);
        }
    }
}
