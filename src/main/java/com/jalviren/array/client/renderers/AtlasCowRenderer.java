/*
 * Draws the fake cow through GeckoLib with one fixed texture and changes its pose from flags the
 * entity exposes to the renderer. scaleModelForRender rolls the model onto its side while it is
 * dying and pulses its size while it is revealing. getPackedOverlay tints it red while it shows
 * hurt. The renderer keeps no state, so each frame reads everything from the entity.
 */
package com.jalviren.array.client.renderers;

import com.jalviren.array.client.models.AtlasCowModel;
import com.jalviren.array.entity.passive.AtlasCowEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Atlas Cow Renderer — GeckoLib
 *
 *   - fake mob renders with its normal texture
 *   - sideways death roll while dying
 *   - slight pulsing while revealing
 *   - hurt overlay while showing hurt
 */
public class AtlasCowRenderer extends GeoEntityRenderer<AtlasCowEntity> {

    /**
     * At 1.0 the scale call leaves the size unchanged.
     */
    private static final float RENDER_SCALE = 1.0f;

    /**
     * Number of ticks the full 90° roll takes, so the roll turns 4.5° per tick.
     */
    private static final float DEATH_ROTATION_TICKS = 20f;
    private static final float COW_HALF_HEIGHT       = 0.35f;

    public AtlasCowRenderer(EntityRendererProvider.Context context) {
        super(context, new AtlasCowModel());
        this.shadowRadius = 0.5f;
    }

    @Override
    public ResourceLocation getTextureLocation(AtlasCowEntity entity) {
        return ResourceLocation.fromNamespaceAndPath(
                "brokenarray", "textures/entity/fake_cow.png"
        );
    }

    @Override
    public void render(AtlasCowEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    @Override
    public void scaleModelForRender(float widthScale, float heightScale,
                                    PoseStack poseStack, AtlasCowEntity animatable,
                                    BakedGeoModel model, boolean isReRender,
                                    float partialTick, int packedLight, int packedOverlay) {

        poseStack.scale(RENDER_SCALE, RENDER_SCALE, RENDER_SCALE);

        // ── Sideways death roll ─────
        if (animatable.isDyingForRenderer()) {
            // Adding partialTick moves the roll smoothly between ticks. Progress is linear and
            // clamped: at t=10 it is 0.5, giving 45° and a sink of 0.175. From t=20 on, the cow
            // stays at 90° with a sink of 0.35.
            float t = animatable.getDeathTimeForRenderer() + partialTick;
            float progress = Math.min(1f, t / DEATH_ROTATION_TICKS);
            float eased = progress * 90f;
            // Translating up, rotating and translating back down makes the roll pivot at half
            // height rather than at the feet.
            poseStack.translate(0f, COW_HALF_HEIGHT, 0f);
            poseStack.mulPose(Axis.ZP.rotationDegrees(eased));
            poseStack.translate(0f, -COW_HALF_HEIGHT, 0f);
            float sink = progress * COW_HALF_HEIGHT;
            poseStack.translate(0f, -sink, 0f);
        }

        // Slight pulsing while revealing
        if (animatable.isRevealingForRenderer()) {
            // The input is whole ticks without partialTick, so the scale changes once per tick.
            // sin(tickCount × 0.3) repeats about every 21 ticks and keeps the scale between 0.98
            // and 1.02.
            float wobble = animatable.tickCount * 0.3f;
            float s = 1f + (float) Math.sin(wobble) * 0.02f;
            poseStack.scale(s, s, s);
        }
    }

    @Override
    public int getPackedOverlay(AtlasCowEntity animatable, float u, float partialTick) {
        // pack(0, true) selects the red hurt row of the overlay texture; otherwise the model gets
        // no overlay tint.
        if (animatable.isShowingHurtForRenderer()) return OverlayTexture.pack(0f, true);
        return OverlayTexture.NO_OVERLAY;
    }
}
