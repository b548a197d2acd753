/*
 * Draws AxiomEXEntity at 3.5 times model size with a fixed texture, adding a slow size pulse in
 * most states and hiding the entity while it reports being invisible. The pulse phase lives in
 * this renderer's fields rather than on the entity, so every entity this renderer draws shares and
 * advances one timer. That timer moves only when the client level's game time changes. render
 * skips drawing outright when invisible, and scaleModelForRender also collapses the model to zero
 * size on any path that reaches it.
 */
package com.jalviren.array.client.renderers;

import com.jalviren.array.client.models.AxiomEXModel;
import com.jalviren.array.entity.AxiomEXEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class AxiomEXRenderer extends GeoEntityRenderer<AxiomEXEntity> {

    private static final float RENDER_SCALE = 3.5f;
    private static final float PULSE_SPEED = 0.06f;

    private float pulseTimer = 0f;
    /**
     * Starts at -1 so the first frame with a level always counts as a new tick.
     */
    private long lastGameTime = -1L;

    public AxiomEXRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new AxiomEXModel());
        this.shadowRadius = 0.5f;
    }

    @Override
    public ResourceLocation getTextureLocation(AxiomEXEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/axiom_ex.png");
    }

    @Override
    public void scaleModelForRender(float widthScale, float heightScale, PoseStack poseStack,
                                    AxiomEXEntity animatable, BakedGeoModel model,
                                    boolean isReRender, float partialTick, int packedLight, int packedOverlay) {
        poseStack.scale(RENDER_SCALE, RENDER_SCALE, RENDER_SCALE);

        if (Minecraft.getInstance().level != null) {
            long gameTime = Minecraft.getInstance().level.getGameTime();
            if (gameTime != lastGameTime) {
                lastGameTime = gameTime;
                // At 0.06 radians per tick a full pulse takes about 105 ticks. Subtracting 2π
                // keeps the phase bounded, so sin works on small values.
                pulseTimer += PULSE_SPEED;
                if (pulseTimer > Math.PI * 2) {
                    pulseTimer -= (float)(Math.PI * 2);
                }
            }
        }

        int state = animatable.getStateForRenderer();
        // Depends on the order of the entity's state constants: every state numbered at or above
        // STATE_STATIC_IDLE pulses, except STATE_DYING.
        if (state >= AxiomEXEntity.STATE_STATIC_IDLE && state != AxiomEXEntity.STATE_DYING) {
            // Scale swings between 0.98 and 1.02.
            float pulse = 1.0f + (float) Math.sin(pulseTimer) * 0.02f;
            poseStack.scale(pulse, pulse, pulse);
        }

        if (animatable.isInvisibleForRenderer()) {
            poseStack.scale(0f, 0f, 0f);
        }
    }

    @Override
    public void render(AxiomEXEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        if (entity.isInvisibleForRenderer()) {
            return;
        }
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }
}
