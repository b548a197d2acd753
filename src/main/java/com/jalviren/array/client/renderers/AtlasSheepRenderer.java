/*
 * Draws the fake sheep through GeckoLib with one texture for every sheep. scaleModelForRender
 * rolls the model onto its side while it is dying and pulses its size while it is revealing.
 * getPackedOverlay tints it red while it shows hurt. Every choice is read from flags the entity
 * exposes to the renderer, and the renderer keeps no state.
 */
package com.jalviren.array.client.renderers;

import com.jalviren.array.client.models.AtlasSheepModel;
import com.jalviren.array.entity.passive.AtlasSheepEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Atlas Sheep Renderer — GeckoLib
 *
 *   - fake mob renders with its normal texture
 *   - sideways death roll while dying
 *   - slight pulsing while revealing
 *   - hurt overlay while showing hurt
 */
public class AtlasSheepRenderer extends GeoEntityRenderer<AtlasSheepEntity> {

    /**
     * At 1.0 the scale call leaves the size unchanged.
     */
    private static final float RENDER_SCALE = 1.0f;

    /**
     * Number of ticks the full 90° roll takes, so the roll turns 4.5° per tick.
     */
    private static final float DEATH_ROTATION_TICKS = 20f;
    private static final float SHEEP_HALF_HEIGHT     = 0.45f;

    public AtlasSheepRenderer(EntityRendererProvider.Context context) {
        super(context, new AtlasSheepModel());
        this.shadowRadius = 0.5f;
    }

    @Override
    public ResourceLocation getTextureLocation(AtlasSheepEntity entity) {
        // fake_sheep.png is our own sheep texture — same for all colours
        return ResourceLocation.fromNamespaceAndPath(
                "brokenarray", "textures/entity/fake_sheep.png"
        );
    }

    @Override
    public void render(AtlasSheepEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    @Override
    public void scaleModelForRender(float widthScale, float heightScale,
                                    PoseStack poseStack, AtlasSheepEntity animatable,
                                    BakedGeoModel model, boolean isReRender,
                                    float partialTick, int packedLight, int packedOverlay) {

        poseStack.scale(RENDER_SCALE, RENDER_SCALE, RENDER_SCALE);

        // ── Sideways death roll ─────────
        if (animatable.isDyingForRenderer()) {
            // partialTick smooths the roll between ticks. At t=10, progress 0.5 gives 45° and a
            // sink of 0.225. From t=20 on, the sheep stays at 90° with a sink of 0.45.
            float t = animatable.getDeathTimeForRenderer() + partialTick;
            float progress = Math.min(1f, t / DEATH_ROTATION_TICKS);
            float eased = progress * 90f;
            // No pivot translation surrounds this rotation, so the sheep rolls about the model
            // origin. The sink that follows is applied in the rolled frame.
            poseStack.mulPose(Axis.ZP.rotationDegrees(eased));
            float sink = progress * SHEEP_HALF_HEIGHT;
            poseStack.translate(0f, -sink, 0f);
        }

        // Slight pulsing while revealing
        if (animatable.isRevealingForRenderer()) {
            // Whole ticks, so the scale steps once per tick. sin(tickCount × 0.3) cycles about
            // every 21 ticks and keeps the scale between 0.98 and 1.02.
            float wobble = animatable.tickCount * 0.3f;
            float s = 1f + (float) Math.sin(wobble) * 0.02f;
            poseStack.scale(s, s, s);
        }
    }

    @Override
    public int getPackedOverlay(AtlasSheepEntity animatable, float u, float partialTick) {
        // pack(0, true) selects the red hurt row of the overlay texture; otherwise the model gets
        // no overlay tint.
        if (animatable.isShowingHurtForRenderer()) return OverlayTexture.pack(0f, true);
        return OverlayTexture.NO_OVERLAY;
    }
}
