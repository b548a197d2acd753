/*
 * Draws the Ansky model at 4.5 times size and makes it twitch. Once per game tick, tickJitterState
 * may pick new random targets for a sideways and vertical offset and for a Z tilt. Every render
 * frame, scaleModelForRender eases the current offset and tilt toward those targets with a damped
 * spring, then applies them to the PoseStack. The targets are larger while the entity reports
 * chasing. All jitter state lives in renderer fields rather than on the entity, so every Ansky
 * this renderer draws shares it.
 */
package com.jalviren.array.client.renderers;

import com.jalviren.array.client.models.AnskyModel;
import com.jalviren.array.entity.AnskyEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class AnskyRenderer extends GeoEntityRenderer<AnskyEntity> {

    private static final float RENDER_SCALE      = 4.5f;
    private static final float IDLE_JITTER_MAX   = 0.55f;
    private static final float IDLE_JITTER_Y_MAX = 0.30f;
    private static final float CHASE_JITTER_MAX   = 1.4f;
    private static final float CHASE_JITTER_Y_MAX = 0.80f;
    private static final int   JITTER_HOLD_MIN    = 1;
    private static final int   JITTER_HOLD_MAX    = 3;
    private static final float SNAP_SPEED         = 0.70f;

    /**
     * Spring state: current is the offset drawn this frame, target is where the spring is heading,
     * and velocity carries the step from frame to frame.
     */
    private float currentJitterX = 0f, currentJitterY = 0f;
    private float targetJitterX = 0f,  targetJitterY = 0f;
    private float velocityX     = 0f,  velocityY     = 0f;

    /**
     * Ticks left before new targets are picked. Starting at 0 makes the first tick pick at once.
     * Both snap flags flip on every pick, so X and Y always change sign together.
     */
    private int     jitterHoldTicks = 0;
    private boolean snapSideX       = false;
    private boolean snapSideY       = false;

    /**
     * No real game time equals -1, so the first frame with a level always runs a tick.
     */
    private long lastGameTime = -1;

    // ── Z rotation jitter — creature looks twitchy ──
    // The jitter translation is pushed onto the PoseStack before the Z rotation,
    // so the jitter shifts the already-rotated model, giving a
    // "twitch + tilt" look instead of sliding in a perfectly flat plane.
    private float currentRotZ = 0f;
    private float targetRotZ  = 0f;
    private float rotVelocityZ = 0f;

    private static final float IDLE_ROT_MAX   = 4.0f;   // degrees
    private static final float CHASE_ROT_MAX  = 12.0f;  // degrees

    public AnskyRenderer(EntityRendererProvider.Context context) {
        super(context, new AnskyModel());
        this.shadowRadius = 0f;
    }

    @Override
    public ResourceLocation getTextureLocation(AnskyEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/ansky.png");
    }

    @Override
    public void scaleModelForRender(float widthScale, float heightScale,
                                    PoseStack poseStack, AnskyEntity animatable, BakedGeoModel model,
                                    boolean isReRender, float partialTick, int packedLight, int packedOverlay) {

        poseStack.scale(RENDER_SCALE, RENDER_SCALE, RENDER_SCALE);

        if (Minecraft.getInstance().level != null) {
            long gameTime = Minecraft.getInstance().level.getGameTime();
            // Frames can outpace ticks, so comparing game times limits target picking to once per
            // tick while the spring below moves every frame. With no level loaded, no picks happen
            // but the spring keeps settling.
            if (gameTime != lastGameTime) {
                lastGameTime = gameTime;
                tickJitterState(animatable);
            }
        }

        float dx = targetJitterX - currentJitterX;
        // Damped spring: 30% of the last step carries over, plus 70% of the remaining gap. From 0
        // toward 0.55 the offset goes to 0.385, then 0.616, overshooting before it settles, which
        // gives the snap.
        velocityX = velocityX * 0.3f + dx * SNAP_SPEED;
        currentJitterX += velocityX;

        float dy = targetJitterY - currentJitterY;
        velocityY = velocityY * 0.3f + dy * SNAP_SPEED;
        currentJitterY += velocityY;

        // Z rotation spring — creature tilts left/right
        float dr = targetRotZ - currentRotZ;
        rotVelocityZ = rotVelocityZ * 0.3f + dr * 0.70f;
        currentRotZ += rotVelocityZ;

        // These translations follow the scale call, so the offsets and the 4.5 pivot height are in
        // scaled units, each moving 4.5 times as far.
        poseStack.translate(currentJitterX, currentJitterY, 0f);

        // Z rotation pivots around a point 4.5 units above the origin
        poseStack.translate(0f, 4.5f, 0f);
        poseStack.mulPose(Axis.ZP.rotationDegrees(currentRotZ));
        poseStack.translate(0f, -4.5f, 0f);
    }

    private void tickJitterState(AnskyEntity entity) {
        boolean chasing = entity.isChasing();
        float maxX    = chasing ? CHASE_JITTER_MAX   : IDLE_JITTER_MAX;
        float maxY    = chasing ? CHASE_JITTER_Y_MAX : IDLE_JITTER_Y_MAX;
        float rotMax  = chasing ? CHASE_ROT_MAX      : IDLE_ROT_MAX;

        // A new hold lasts 1 to 3 ticks, because the cast floors random() times 3 to 0, 1 or 2.
        jitterHoldTicks--;
        if (jitterHoldTicks <= 0) {
            snapSideX = !snapSideX;
            snapSideY = !snapSideY;

            // The X magnitude is 70 to 100% of the maximum, so a chasing pick lands between 0.98
            // and 1.4 and is never near zero. Y may be anywhere from 0 to its maximum.
            float magX = maxX * (0.7f + (float)Math.random() * 0.3f);
            targetJitterX = snapSideX ? magX : -magX;

            float magY = maxY * (float)Math.random();
            targetJitterY = snapSideY ? magY : -magY;

            // Random Z rotation — independent of jitter, different shape
            float magR = rotMax * (0.6f + (float)Math.random() * 0.4f);
            // The tilt sign is drawn at random, unlike X and Y, which alternate.
            targetRotZ = (Math.random() > 0.5) ? magR : -magR;

            // One pick in four is a burst: a chasing X target of 1.4 becomes 2.52, and a 12° tilt
            // becomes 18°.
            if (Math.random() < 0.25) {
                targetJitterX *= 1.8f;
                targetJitterY *= 1.8f;
                targetRotZ    *= 1.5f;
            }
            jitterHoldTicks = JITTER_HOLD_MIN + (int)(Math.random() * (JITTER_HOLD_MAX - JITTER_HOLD_MIN + 1));
        }
    }
}
