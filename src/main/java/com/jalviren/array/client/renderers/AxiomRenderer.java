/*
 * Draws AxiomEntity at 3.5 times model size with a fixed texture, pulsing its size only while the
 * entity reports aggro mode and hiding it while it reports being invisible. The pulse phase is
 * held in this renderer's fields and shared by every entity it draws. It steps by 0.08 radians
 * only when the client level's game time moves on, so frame rate does not change the pulse speed.
 */
package com.jalviren.array.client.renderers;

import com.jalviren.array.client.models.AxiomModel;
import com.jalviren.array.entity.AxiomEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class AxiomRenderer extends GeoEntityRenderer<AxiomEntity> {

    private static final float RENDER_SCALE = 3.5f;
    private static final float PULSE_SPEED = 0.08f;

    private float pulseTimer = 0f;
    private long lastGameTime = -1L;

    public AxiomRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new AxiomModel());
        this.shadowRadius = 0.5f;
    }

    @Override
    public ResourceLocation getTextureLocation(AxiomEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/axiom.png");
    }

    @Override
    public void scaleModelForRender(float widthScale, float heightScale, PoseStack poseStack,
                                    AxiomEntity animatable, BakedGeoModel model,
                                    boolean isReRender, float partialTick, int packedLight, int packedOverlay) {
        poseStack.scale(RENDER_SCALE, RENDER_SCALE, RENDER_SCALE);

        // With no client level the timer holds still and the pulse keeps its last phase.
        if (Minecraft.getInstance().level != null) {
            long gameTime = Minecraft.getInstance().level.getGameTime();
            if (gameTime != lastGameTime) {
                lastGameTime = gameTime;
                // At 0.08 radians per tick one swing takes about 79 ticks, faster than
                // AxiomEXRenderer's 0.06. Wrapping at 2π keeps the phase bounded.
                pulseTimer += PULSE_SPEED;
                if (pulseTimer > Math.PI * 2) {
                    pulseTimer -= (float)(Math.PI * 2);
                }
            }
        }

        if (animatable.isAggroModeForRenderer()) {
            // An amplitude of 0.03 gives a scale between 0.97 and 1.03.
            float pulse = 1.0f + (float) Math.sin(pulseTimer) * 0.03f;
            poseStack.scale(pulse, pulse, pulse);
        }

        if (animatable.isInvisibleForRenderer()) {
            poseStack.scale(0f, 0f, 0f);
        }
    }

    @Override
    public void render(AxiomEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // Returning before super.render means nothing of the entity's model is drawn this frame.
        if (entity.isInvisibleForRenderer()) {
            return;
        }
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }
}
