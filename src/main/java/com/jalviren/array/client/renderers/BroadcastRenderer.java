/*
 * Draws BroadcastEntity at 3.5 times model size, picking one of two textures from an entity flag
 * and shaking the model sideways while the entity is chasing. A per-tick step chooses a target
 * offset that flips side every 2 to 5 ticks. A per-frame spring pulls the drawn offset toward that
 * target, giving sharp side-to-side snaps. The jitter fields belong to this renderer, so every
 * BroadcastEntity it draws shares one offset, and outside the chase that offset decays toward zero
 * each frame.
 */
package com.jalviren.array.client.renderers;

import com.jalviren.array.client.models.BroadcastModel;
import com.jalviren.array.entity.BroadcastEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class BroadcastRenderer extends GeoEntityRenderer<BroadcastEntity> {

    private static final float RENDER_SCALE = 3.5f;
    private static final ResourceLocation TEXTURE_NORMAL =
            ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/broadcast.png");
    private static final ResourceLocation TEXTURE_UWU =
            ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/broadcast_uwu.png");
    /**
     * Upper bound on the target offset, applied after RENDER_SCALE. Each pick lands between 85%
     * and 100% of it.
     */
    private static final float CHASE_JITTER_MAX  = 0.12f;
    private static final int   JITTER_HOLD_MIN   = 2;
    private static final int   JITTER_HOLD_MAX   = 5;
    private static final float SNAP_SPEED        = 0.4f;

    private float   currentJitterX = 0f;
    private float   targetJitterX  = 0f;
    private float   velocityX      = 0f;
    /**
     * Starts at 0 so the first chasing tick picks a target at once.
     */
    private int     jitterHoldTicks = 0;
    private boolean snapSide       = false;

    private long lastGameTime = -1L;

    public BroadcastRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new BroadcastModel());
        this.shadowRadius = 0.5f;
    }

    @Override
    public ResourceLocation getTextureLocation(BroadcastEntity entity) {
        return entity.isAprilFoolsForRenderer() ? TEXTURE_UWU : TEXTURE_NORMAL;
    }

    @Override
    public void scaleModelForRender(float widthScale, float heightScale, PoseStack poseStack,
                                    BroadcastEntity animatable, BakedGeoModel model,
                                    boolean isReRender, float partialTick, int packedLight, int packedOverlay) {
        poseStack.scale(RENDER_SCALE, RENDER_SCALE, RENDER_SCALE);

        if (Minecraft.getInstance().level != null) {
            long gameTime = Minecraft.getInstance().level.getGameTime();
            // The jitter target advances once per game tick, driven by a chasing Broadcast; the spring below runs every frame.
            if (gameTime != lastGameTime && animatable.getBroadcastState() == BroadcastEntity.STATE_CHASING) {
                lastGameTime = gameTime;
                tickJitterState(animatable);
            }
        }

        boolean chasing = animatable.getBroadcastState() == BroadcastEntity.STATE_CHASING;

        if (!chasing) {
            // Snap back to centre quickly when not chasing
            currentJitterX *= 0.6f;
            velocityX      *= 0.6f;
            if (Math.abs(currentJitterX) > 0.001f) {
                poseStack.translate(currentJitterX, 0f, 0f);
            }
            return;
        }

        // Horizontal jitter
        float delta = targetJitterX - currentJitterX;
        // Damped spring: velocity keeps 60% of itself and adds 40% of the gap. From rest with a
        // target of 0.12, the offset goes 0.048, then 0.106, then about 0.146, overshooting before
        // it settles.
        velocityX = velocityX * 0.6f + delta * SNAP_SPEED;
        currentJitterX += velocityX;

        poseStack.translate(currentJitterX, 0f, 0f);
    }

    private void tickJitterState(BroadcastEntity entity) {
        jitterHoldTicks--;
        if (jitterHoldTicks <= 0) {
            // Flipping the side on every pick means consecutive targets always have opposite
            // signs.
            snapSide = !snapSide;

            // Math.random() is below 1, so the magnitude stays in [0.102, 0.12). The hold works
            // out as 2 + (int)(r × 4), giving 2 to 5 ticks.
            float magnitude = CHASE_JITTER_MAX * (0.85f + (float)Math.random() * 0.15f);
            targetJitterX = snapSide ? magnitude : -magnitude;

            jitterHoldTicks = JITTER_HOLD_MIN +
                    (int)(Math.random() * (JITTER_HOLD_MAX - JITTER_HOLD_MIN + 1));
        }
    }
}
