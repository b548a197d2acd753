/*
 * Draws the Vexorath entity through GeckoLib at twelve times size with no shadow, and shakes it
 * sideways while the entity reports that it is chasing. Each call to scaleModelForRender scales
 * the pose first. At most once per game tick, it then lets tickJitterState pick a new sideways
 * target. It then moves the current offset toward that target with a damped spring and translates
 * the pose along X. The jitter fields belong to the renderer instance, so every Vexorath this
 * renderer draws shares one jitter state.
 */
package com.jalviren.array.client.renderers;

import com.jalviren.array.client.models.VexorathModel;
import com.jalviren.array.entity.VexorathEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class VexorathRenderer extends GeoEntityRenderer<VexorathEntity> {

    /**
     * The jitter translation is applied after this scale, so it is multiplied by it: the 0.030
     * maximum becomes 0.36 of the pre-scale units.
     */
    private static final float RENDER_SCALE = 12.0f;

    /**
     * Each snap targets between 85% and 100% of this, that is 0.0255 to 0.030, on alternating
     * sides.
     */
    private static final float JITTER_MAX_CHASE = 0.030f;
    /**
     * Hold lengths are counted in game ticks, inclusive of both bounds, so a target lasts 3 to 7
     * ticks.
     */
    private static final int JITTER_HOLD_MIN = 3;
    private static final int JITTER_HOLD_MAX = 7;
    /**
     * Share of the remaining gap added to the velocity on each frame while chasing.
     */
    private static final float SNAP_SPEED = 0.25f;

    private float currentJitterX = 0.0f;
    private float targetJitterX = 0.0f;
    private float velocityX = 0.0f;
    private int jitterHoldTicks = 0;
    private boolean snapSide = false;

    /**
     * The value -1 differs from the first game time seen, so the first call with a loaded level
     * always advances the jitter state.
     */
    private long lastGameTime = -1L;

    public VexorathRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new VexorathModel());
        this.shadowRadius = 0.0f;
    }

    @Override
    public ResourceLocation getTextureLocation(VexorathEntity instance) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/vexorath.png");
    }

    @Override
    public void scaleModelForRender(float widthScale, float heightScale, PoseStack poseStack,
                                    VexorathEntity animatable, BakedGeoModel model, boolean isReRender,
                                    float partialTick, int packedLight, int packedOverlay) {
        poseStack.scale(RENDER_SCALE, RENDER_SCALE, RENDER_SCALE);

        if (Minecraft.getInstance().level != null) {
            long gameTime = Minecraft.getInstance().level.getGameTime();
            // Frames can outnumber ticks, so this gate keeps the hold counter tied to game time
            // rather than frame rate.
            if (gameTime != lastGameTime) {
                lastGameTime = gameTime;
                tickJitterState(animatable);
            }
        }

        if (!animatable.isChasing()) {
            // Decay runs per frame, not per tick: an offset of 0.030 falls to 0.0195 and then to
            // about 0.0127, and below 0.001 the translation is skipped.
            currentJitterX *= 0.65f;
            velocityX *= 0.65f;
            if (Math.abs(currentJitterX) > 0.001f) {
                poseStack.translate(currentJitterX, 0.0f, 0.0f);
            }
            return;
        }

        float delta = targetJitterX - currentJitterX;
        // Velocity keeps 75% of itself and gains 25% of the gap. Starting at rest at 0 with a
        // target of 0.03: v=0.0075 and x=0.0075, then v=0.01125 and x=0.01875, so the offset can
        // overshoot before it settles.
        velocityX = velocityX * 0.75f + delta * SNAP_SPEED;
        currentJitterX += velocityX;

        poseStack.translate(currentJitterX, 0.0f, 0.0f);
    }

    private void tickJitterState(VexorathEntity entity) {
        if (!entity.isChasing()) {
            // Zeroing the hold makes the first chasing tick take the counter to -1, so a new
            // target is picked immediately.
            jitterHoldTicks = 0;
            targetJitterX = 0.0f;
            return;
        }

        jitterHoldTicks--;
        if (jitterHoldTicks <= 0) {
            snapSide = !snapSide;
            float magnitude = JITTER_MAX_CHASE * (0.85f + (float) Math.random() * 0.15f);
            targetJitterX = snapSide ? magnitude : -magnitude;
            // Math.random() times 5 truncates to 0 through 4, and adding 3 gives 3 through 7.
            jitterHoldTicks = JITTER_HOLD_MIN + (int)(Math.random() * (JITTER_HOLD_MAX - JITTER_HOLD_MIN + 1));
        }
    }
}
