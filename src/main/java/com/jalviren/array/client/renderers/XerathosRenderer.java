/*
 * Draws the Xerathos entity through GeckoLib at 2.5 times size with a shadow radius of 1.0, and
 * hides it whenever the entity reports isInvisibleForRenderer. The hiding is done twice: render
 * returns before any drawing, and scaleModelForRender collapses the model to zero size on any path
 * that still reaches it.
 */
package com.jalviren.array.client.renderers;

import com.jalviren.array.client.models.XerathosModel;
import com.jalviren.array.entity.XerathosEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class XerathosRenderer extends GeoEntityRenderer<XerathosEntity> {
    /**
     * A uniform scale applied on every axis before GeckoLib draws the bones.
     */
    private static final float RENDER_SCALE = 2.5f;

    public XerathosRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new XerathosModel());
        this.shadowRadius = 1.0f;
    }

    @Override
    public ResourceLocation getTextureLocation(XerathosEntity instance) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/xerathos.png");
    }

    @Override
    public void scaleModelForRender(float widthScale, float heightScale, PoseStack poseStack,
                                    XerathosEntity animatable, BakedGeoModel model,
                                    boolean isReRender, float partialTick,
                                    int packedLight, int packedOverlay) {
        poseStack.scale(RENDER_SCALE, RENDER_SCALE, RENDER_SCALE);

        // A zero scale on all axes collapses every vertex to one point, so no geometry is visible
        // even when this method is reached.
        if (animatable.isInvisibleForRenderer()) {
            poseStack.scale(0.0f, 0.0f, 0.0f);
        }
    }

    @Override
    public void render(XerathosEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // Skipping super.render means none of GeckoLib's model drawing happens for this entity on
        // this frame.
        if (entity.isInvisibleForRenderer()) {
            return;
        }
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }
}
