/*
 * Draws Iris through GeckoLib at two and a half times model size with no shadow, except while the
 * entity is in its rooted state. That state is checked at three steps: the culling test, the
 * render entry and the scaling step. A rooted Iris is thus skipped as early as possible and
 * collapsed to nothing if a later step is reached anyway.
 */
package com.jalviren.array.client.renderers;

import com.jalviren.array.client.models.IrisModel;
import com.jalviren.array.entity.IrisEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class IrisRenderer extends GeoEntityRenderer<IrisEntity> {

    private static final float RENDER_SCALE = 2.5f;

    public IrisRenderer(EntityRendererProvider.Context context) {
        super(context, new IrisModel());
        this.shadowRadius = 0f;
    }

    @Override
    public ResourceLocation getTextureLocation(IrisEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/iris.png");
    }

    @Override
    public boolean shouldRender(IrisEntity entity, Frustum camera, double camX, double camY, double camZ) {
        // State 0 is never drawn
        if (entity.getState() == IrisEntity.STATE_ROOTED) return false;
        // States other than rooted fall through to the parent's usual visibility test.
        return super.shouldRender(entity, camera, camX, camY, camZ);
    }

    @Override
    public void render(IrisEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // Guards the draw itself even when shouldRender was bypassed.
        if (entity.getState() == IrisEntity.STATE_ROOTED) return;
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    @Override
    public void scaleModelForRender(float widthScale, float heightScale, PoseStack poseStack,
                                    IrisEntity animatable, BakedGeoModel model, boolean isReRender,
                                    float partialTick, int packedLight, int packedOverlay) {
        // If a rooted Iris gets this far, scale zero collapses the model to a point. The early
        // return stops the 2.5 scale from being applied on top of it.
        if (animatable.getState() == IrisEntity.STATE_ROOTED) {
            poseStack.scale(0, 0, 0);
            return;
        }
        // The width and height scales passed in are ignored; the model is always drawn at
        // RENDER_SCALE.
        poseStack.scale(RENDER_SCALE, RENDER_SCALE, RENDER_SCALE);
    }
}
