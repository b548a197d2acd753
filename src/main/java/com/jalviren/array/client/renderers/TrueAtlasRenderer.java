/*
 * Renders the true atlas entity through a GeckoLib model, enlarging it 2.5 times for every phase
 * except the jacob and reveal phases. The phase is read each frame, so a phase change resizes the
 * model on the next draw.
 */
package com.jalviren.array.client.renderers;

import com.jalviren.array.client.models.TrueAtlasModel;
import com.jalviren.array.entity.TrueAtlasEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class TrueAtlasRenderer extends GeoEntityRenderer<TrueAtlasEntity> {

    public TrueAtlasRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new TrueAtlasModel());
    }

    @Override
    public void render(TrueAtlasEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // The push keeps the scale from leaking into the caller's pose stack; it must pair with
        // the pop after super.render.
        poseStack.pushPose();
        // Phases 0 and 1 keep the model's own size; later phases are scaled up
        int ph = entity.getPhase();
        if (ph != TrueAtlasEntity.PHASE_JACOB && ph != TrueAtlasEntity.PHASE_REVEAL) {
            // Applies to everything the parent draws within this pose, not just the model
            // geometry.
            float scale = 2.5f;
            poseStack.scale(scale, scale, scale);
        }
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        // Restores the caller's pose stack so later renders are not scaled.
        poseStack.popPose();
    }
}
