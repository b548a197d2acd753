/*
 * Draws the fake skeleton through GeckoLib with one fixed texture. Its only pose change is a
 * slight size pulse while the entity reports revealing, and getPackedOverlay adds the red hurt
 * tint while it shows hurt. There is no death roll here, and the render override passes straight
 * through to GeckoLib.
 */
package com.jalviren.array.client.renderers;

import com.jalviren.array.client.models.AtlasSkeletonModel;
import com.jalviren.array.entity.hostile.AtlasSkeletonEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Standard GeckoLib renderer for the Atlas Skeleton.
 */
public class AtlasSkeletonRenderer extends GeoEntityRenderer<AtlasSkeletonEntity> {

    /**
     * At 1.0 the model stays at its authored size.
     */
    private static final float RENDER_SCALE = 1.0f;

    private static final float HALF_HEIGHT = 0.995f;

    public AtlasSkeletonRenderer(EntityRendererProvider.Context context) {
        super(context, new AtlasSkeletonModel());
        this.shadowRadius = 0.5f;
    }

    @Override
    public ResourceLocation getTextureLocation(AtlasSkeletonEntity entity) {
        return ResourceLocation.fromNamespaceAndPath(
                "brokenarray", "textures/entity/fake_skeleton.png"
        );
    }

    @Override
    public void render(AtlasSkeletonEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    @Override
    public void scaleModelForRender(float widthScale, float heightScale,
                                    PoseStack poseStack, AtlasSkeletonEntity animatable,
                                    BakedGeoModel model, boolean isReRender,
                                    float partialTick, int packedLight, int packedOverlay) {

        poseStack.scale(RENDER_SCALE, RENDER_SCALE, RENDER_SCALE);

        if (animatable.isRevealingForRenderer()) {
            // Whole-tick input, so the pulse steps once per tick. sin(tickCount × 0.3) cycles
            // about every 21 ticks and keeps the scale between 0.98 and 1.02.
            float wobble = animatable.tickCount * 0.3f;
            float s = 1f + (float) Math.sin(wobble) * 0.02f;
            poseStack.scale(s, s, s);
        }
    }

    @Override
    public int getPackedOverlay(AtlasSkeletonEntity animatable, float u, float partialTick) {
        // pack(0, true) selects the red hurt row of the overlay texture; NO_OVERLAY leaves the
        // colours unchanged.
        if (animatable.isShowingHurtForRenderer()) return OverlayTexture.pack(0f, true);
        return OverlayTexture.NO_OVERLAY;
    }
}
