/*
 * Draws the fake pig through GeckoLib with one fixed texture and changes its pose from flags the
 * entity exposes to the renderer. scaleModelForRender rolls the model onto its side while it is
 * dying and pulses its size while it is revealing. getPackedOverlay tints it red while it shows
 * hurt. The renderer keeps no state of its own.
 */
package com.jalviren.array.client.renderers;

import com.jalviren.array.client.models.AtlasPigModel;
import com.jalviren.array.entity.passive.AtlasPigEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Atlas Pig Renderer — GeckoLib
 *
 *   - fake mob renders with its normal texture
 *   - sideways death roll while dying
 *   - slight pulsing while revealing
 *   - hurt overlay while showing hurt
 */
public class AtlasPigRenderer extends GeoEntityRenderer<AtlasPigEntity> {

    /**
     * At 1.0 the scale call leaves the size unchanged.
     */
    private static final float RENDER_SCALE = 1.0f;

    /**
     * Number of ticks the full 90° roll takes, so the roll turns 4.5° per tick.
     */
    private static final float DEATH_ROTATION_TICKS = 20f;
    private static final float PIG_HALF_HEIGHT       = 0.45f;

    public AtlasPigRenderer(EntityRendererProvider.Context context) {
        super(context, new AtlasPigModel());
        this.shadowRadius = 0.5f;
    }

    @Override
    public ResourceLocation getTextureLocation(AtlasPigEntity entity) {
        // Same texture always
        return ResourceLocation.fromNamespaceAndPath(
                "brokenarray", "textures/entity/fake_pig.png"
        );
    }

    @Override
    public void render(AtlasPigEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    @Override
    public void scaleModelForRender(float widthScale, float heightScale,
                                    PoseStack poseStack, AtlasPigEntity animatable,
                                    BakedGeoModel model, boolean isReRender,
                                    float partialTick, int packedLight, int packedOverlay) {

        poseStack.scale(RENDER_SCALE, RENDER_SCALE, RENDER_SCALE);

        // ── Sideways death roll ─────────
        if (animatable.isDyingForRenderer()) {
            // partialTick smooths the roll between ticks. At t=10, progress 0.5 gives 45° and a
            // sink of 0.225. From t=20 on, the pig stays at 90° with a sink of 0.45.
            float t = animatable.getDeathTimeForRenderer() + partialTick;
            float progress = Math.min(1f, t / DEATH_ROTATION_TICKS);
            float eased = progress * 90f;
            // Translating up, rotating and translating back down makes the roll pivot at the pig's
            // half height instead of at its feet.
            poseStack.translate(0f, PIG_HALF_HEIGHT, 0f);
            poseStack.mulPose(Axis.ZP.rotationDegrees(eased));
            poseStack.translate(0f, -PIG_HALF_HEIGHT, 0f);
            float sink = progress * PIG_HALF_HEIGHT;
            poseStack.translate(0f, -sink, 0f);
        }

        // Slight pulsing while revealing
        if (animatable.isRevealingForRenderer()) {
            // Whole ticks without partialTick, so the scale steps once per tick. sin(tickCount ×
            // 0.3) cycles about every 21 ticks and keeps the scale between 0.98 and 1.02.
            float wobble = animatable.tickCount * 0.3f;
            float s = 1f + (float) Math.sin(wobble) * 0.02f;
            poseStack.scale(s, s, s);
        }
    }

    @Override
    public int getPackedOverlay(AtlasPigEntity animatable, float u, float partialTick) {
        // pack(0, true) selects the red hurt row of the overlay texture; otherwise the model gets
        // no overlay tint.
        if (animatable.isShowingHurtForRenderer()) return OverlayTexture.pack(0f, true);
        return OverlayTexture.NO_OVERLAY;
    }
}
