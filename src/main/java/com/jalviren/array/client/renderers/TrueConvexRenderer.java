/*
 * Renders the true convex entity through a GeckoLib model. It is drawn at about three and a third
 * times size only while the entity is in its true convex form, and at model size otherwise.
 */
package com.jalviren.array.client.renderers;

import com.jalviren.array.client.models.TrueConvexModel;
import com.jalviren.array.entity.TrueConvexEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class TrueConvexRenderer extends GeoEntityRenderer<TrueConvexEntity> {

    public TrueConvexRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new TrueConvexModel());
    }

    @Override
    public void render(TrueConvexEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // The push and matching pop confine the scale to this entity's draw.
        poseStack.pushPose();
        // The form is read each frame, so a form change resizes the model on the next draw.
        if (entity.getForm() == TrueConvexEntity.FORM_TRUE_CONVEX) {
            float scale = 3.333f;
            poseStack.scale(scale, scale, scale);
        }
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        // Restores the caller's pose stack so the scale does not carry into later renders.
        poseStack.popPose();
    }
}
