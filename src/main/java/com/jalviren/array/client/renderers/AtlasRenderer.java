/*
 * Draws the Atlas model at 1.5 times size and, while the entity reports chasing, shakes it
 * sideways with a small X offset. Once per game tick, and only while the entity is chasing,
 * tickJitterState flips the target side and picks a new magnitude. Every frame,
 * scaleModelForRender either springs toward that target or, when the entity is calm, decays the
 * offset back toward zero. The offset, velocity and timers are renderer fields, not entity data.
 */
package com.jalviren.array.client.renderers;

import com.jalviren.array.client.models.AtlasModel;
import com.jalviren.array.entity.AtlasEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class AtlasRenderer extends GeoEntityRenderer<AtlasEntity> {

    private static final float RENDER_SCALE = 1.5f;

    // ── Aggro jitter ─────────────────────────────────────────────────────────
    // 0.15f max, low amplitude.
    private static final float AGGRO_JITTER_MAX   = 0.15f;

    // hold jitter direction for 2–5 ticks
    private static final int   JITTER_HOLD_MIN    = 2;
    private static final int   JITTER_HOLD_MAX    = 5;

    // how fast to move toward target (0..1, higher = snappier)
    private static final float SNAP_SPEED         = 0.40f;

    /**
     * Spring position, goal and per-frame step for the sideways offset. They are in units scaled
     * by RENDER_SCALE, because the translation follows the scale call.
     */
    private float currentJitterX = 0f;
    private float targetJitterX  = 0f;
    private float velocityX      = 0f;

    /**
     * Starts at 0 so the first chasing tick picks a target, and lastGameTime starts at -1 so that
     * tick is not skipped.
     */
    private int     jitterHoldTicks = 0;
    private boolean snapSide        = false;
    private long    lastGameTime    = -1;

    public AtlasRenderer(EntityRendererProvider.Context context) {
        super(context, new AtlasModel());
        this.shadowRadius = 0f;
    }

    @Override
    public ResourceLocation getTextureLocation(AtlasEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/atlas.png");
    }

    @Override
    public void scaleModelForRender(float widthScale, float heightScale,
                                    PoseStack poseStack, AtlasEntity animatable, BakedGeoModel model,
                                    boolean isReRender, float partialTick, int packedLight, int packedOverlay) {

        poseStack.scale(RENDER_SCALE, RENDER_SCALE, RENDER_SCALE);

        if (Minecraft.getInstance().level != null) {
            long gameTime = Minecraft.getInstance().level.getGameTime();
            // Runs target picking once per game tick, while the spring below runs every frame. Only
            // a chasing Atlas picks, as the state is shared by every Atlas drawn.
            if (gameTime != lastGameTime && animatable.isCurrentlyChasingForRenderer()) {
                lastGameTime = gameTime;
                tickJitterState(animatable);
            }
        }

        boolean chasing = animatable.isCurrentlyChasingForRenderer();

        if (!chasing) {
            // Smoothly return to center when calm
            currentJitterX *= 0.60f;
            velocityX      *= 0.60f;
            // Skips a translation too small to see.
            if (Math.abs(currentJitterX) > 0.001f) {
                poseStack.translate(currentJitterX, 0f, 0f);
            }
            // Returning here skips the spring, so the stored target stays as it was until chasing
            // resumes.
            return;
        }

        // Damped spring — snappy twitch, quick settle
        float dx = targetJitterX - currentJitterX;
        // Keeps 60% of the last step plus 40% of the gap. From 0 toward 0.15 the offset goes 0.06,
        // 0.132, then 0.182, overshooting before it settles back.
        velocityX      = velocityX * 0.60f + dx * SNAP_SPEED;
        currentJitterX += velocityX;

        poseStack.translate(currentJitterX, 0f, 0f);
    }

    private void tickJitterState(AtlasEntity entity) {
        jitterHoldTicks--;
        if (jitterHoldTicks <= 0) {
            snapSide = !snapSide;
            // The magnitude is 85 to 100% of the maximum (0.1275 to 0.15), and the side alternates
            // on every pick.
            float magnitude = AGGRO_JITTER_MAX * (0.85f + (float) Math.random() * 0.15f);
            targetJitterX = snapSide ? magnitude : -magnitude;
            // Holds for 2 to 5 ticks, because random() times 4 floors to 0 through 3.
            jitterHoldTicks = JITTER_HOLD_MIN
                    + (int)(Math.random() * (JITTER_HOLD_MAX - JITTER_HOLD_MIN + 1));
        }
    }
}
