/*
 * Draws AtlasVillagerEntity through its GeckoLib model with one fixed texture, and adds up to
 * three effects on top of the model. While the entity reports dying, the model tips over sideways
 * across 20 ticks. While it reports revealing, its size pulses slightly. While it reports a hurt
 * display, it takes a red tint. All three are read each frame from the entity's renderer-facing
 * flags, so the entity owns the state and this class only turns it into transforms and overlays.
 */
package com.jalviren.array.client.renderers;

import com.jalviren.array.client.models.AtlasVillagerModel;
import com.jalviren.array.entity.passive.AtlasVillagerEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class AtlasVillagerRenderer extends GeoEntityRenderer<AtlasVillagerEntity> {

    private static final float RENDER_SCALE = 1.0f;
    /**
     * Ticks over which the death tip goes from upright to 90 degrees; later ticks stay clamped at
     * 90.
     */
    private static final float DEATH_ROTATION_TICKS = 20.0f;
    private static final float VILLAGER_HALF_HEIGHT = 0.0f;

    public AtlasVillagerRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new AtlasVillagerModel());
        this.shadowRadius = 0.5f;
    }

    @Override
    public ResourceLocation getTextureLocation(AtlasVillagerEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/fake_villager.png");
    }

    @Override
    public void render(AtlasVillagerEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    @Override
    public void scaleModelForRender(float widthScale, float heightScale, PoseStack poseStack,
                                    AtlasVillagerEntity animatable, BakedGeoModel model,
                                    boolean isReRender, float partialTick, int packedLight, int packedOverlay) {
        poseStack.scale(RENDER_SCALE, RENDER_SCALE, RENDER_SCALE);

        if (animatable.isDyingForRenderer()) {
            int rawTicks = animatable.getDeathTimeForRenderer();
            // Adding partialTick smooths the tip between ticks: 9 ticks plus 0.5 gives 9.5 / 20 =
            // 0.475, so 42.75 degrees. From 20 ticks on, the clamp holds progress at 1.
            float deathProgress = Math.min(1.0f, (rawTicks + partialTick) / DEATH_ROTATION_TICKS);

            float rotationAngle = deathProgress * 90.0f;
            // The rotation sits between a translate pair, so it pivots about a point
            // VILLAGER_HALF_HEIGHT above the model origin rather than about the origin itself.
            poseStack.translate(0, VILLAGER_HALF_HEIGHT, 0);
            poseStack.mulPose(Axis.ZP.rotationDegrees(rotationAngle));
            poseStack.translate(0, -VILLAGER_HALF_HEIGHT, 0);

            float sinkAmount = deathProgress * VILLAGER_HALF_HEIGHT;
            poseStack.translate(0, -sinkAmount, 0);
        }

        if (animatable.isRevealingForRenderer()) {
            float time = animatable.tickCount * 0.3f;
            // Scale swings between 0.98 and 1.02, and at 0.3 radians per tick one full swing takes
            // about 21 ticks. tickCount has no partial tick, so the pulse steps once per tick, not
            // once per frame.
            float pulse = 1.0f + (float) Math.sin(time) * 0.02f;
            poseStack.scale(pulse, pulse, pulse);
        }
    }

    @Override
    public int getPackedOverlay(AtlasVillagerEntity animatable, float u, float partialTick) {
        // OverlayTexture.pack(0, true) picks the red damage row of the overlay texture. The u
        // argument is not read, so the tint is fully on or off and the entity alone decides how
        // long it lasts.
        if (animatable.isShowingHurtForRenderer()) {
            return OverlayTexture.pack(0.0f, true);
        }
        return OverlayTexture.NO_OVERLAY;
    }
}
