/*
 * Draws the fake horse through GeckoLib. When the model reports a markings texture for the entity,
 * it draws the same baked model a second time with that texture, in a translucent pass on top. The
 * base texture is the model's texture resource for the entity. scaleModelForRender applies a
 * sideways roll while the entity is dying and a small size pulse while it is revealing.
 * getPackedOverlay adds the red hurt tint to the base pass.
 */
package com.jalviren.array.client.renderers;

import com.jalviren.array.client.models.AtlasHorseModel;
import com.jalviren.array.entity.passive.AtlasHorseEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Atlas Horse Renderer — GeckoLib
 *
 *   - reRender() called to layer the markings texture
 *   - fake mob renders with its normal texture
 *   - sideways death roll while dying
 *   - slight pulsing while revealing
 *   - hurt overlay while showing hurt
 */
public class AtlasHorseRenderer extends GeoEntityRenderer<AtlasHorseEntity> {

    private static final float RENDER_SCALE = 1.0f;

    private static final float DEATH_ROTATION_TICKS = 20f;

    /**
     * Full sink depth, reached when the death roll completes.
     */
    private static final float HORSE_HALF_HEIGHT = 0.7f;

    public AtlasHorseRenderer(EntityRendererProvider.Context context) {
        super(context, new AtlasHorseModel());
        this.shadowRadius = 0.7f;
    }

    @Override
    public ResourceLocation getTextureLocation(AtlasHorseEntity entity) {
        // Base texture — both branches resolve through the model
        return AtlasHorseModel.getMarkingsTexture(entity) != null ?
                ((AtlasHorseModel) getGeoModel()).getTextureResource(entity) :
                ((AtlasHorseModel) getGeoModel()).getTextureResource(entity);
    }

    @Override
    public void render(AtlasHorseEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);

        // Layer markings texture on top
        ResourceLocation markings = AtlasHorseModel.getMarkingsTexture(entity);
        if (markings != null) {
            // The markings pass bakes the same model resource as the base pass, so its geometry
            // lines up. It uses NO_OVERLAY, so the hurt tint is not applied to it, and colour -1
            // (all bits set), so the texture is drawn untinted at full alpha.
            reRender(
                    getGeoModel().getBakedModel(getGeoModel().getModelResource(entity)),
                    poseStack, bufferSource, entity,
                    RenderType.entityTranslucent(markings),
                    bufferSource.getBuffer(RenderType.entityTranslucent(markings)),
                    partialTick, packedLight,
                    OverlayTexture.NO_OVERLAY, -1
            );
        }
    }

    @Override
    public void scaleModelForRender(float widthScale, float heightScale,
                                    PoseStack poseStack, AtlasHorseEntity animatable,
                                    BakedGeoModel model, boolean isReRender,
                                    float partialTick, int packedLight, int packedOverlay) {

        poseStack.scale(RENDER_SCALE, RENDER_SCALE, RENDER_SCALE);

        // ── Sideways death roll ──
        if (animatable.isDyingForRenderer()) {
            // Linear and clamped: at t=10, progress 0.5 gives 45° and a 0.35 sink. From t=20 on,
            // the horse stays at 90° with a sink of 0.7.
            float t        = animatable.getDeathTimeForRenderer() + partialTick;
            float progress = Math.min(1f, t / DEATH_ROTATION_TICKS);
            float eased    = progress * 90f;
            // No pivot translation surrounds this rotation, so the horse rolls about the model
            // origin. The sink below is applied after the rotation, so it acts in the rolled
            // frame.
            poseStack.mulPose(Axis.ZP.rotationDegrees(eased));
            float sink = progress * HORSE_HALF_HEIGHT;
            poseStack.translate(0f, -sink, 0f);
        }

        // ── Slight pulsing while revealing ──
        if (animatable.isRevealingForRenderer()) {
            // Whole ticks, so the pulse steps once per tick and keeps the scale between 0.98 and
            // 1.02.
            float wobble = animatable.tickCount * 0.3f;
            float s      = 1f + (float) Math.sin(wobble) * 0.02f;
            poseStack.scale(s, s, s);
        }
    }

    @Override
    public int getPackedOverlay(AtlasHorseEntity animatable, float u, float partialTick) {
        // Used for the base pass; the markings pass supplies its own NO_OVERLAY.
        if (animatable.isShowingHurtForRenderer()) return OverlayTexture.pack(0f, true);
        return OverlayTexture.NO_OVERLAY;
    }
}
