/*
 * Draws the 0B0 entity through GeckoLib at 3.8 times size with no shadow, and shakes it sideways
 * only while its renderer state equals STATE_AGGRO. The jitter works like a spring chasing a
 * target that flips sides every 1 to 3 game ticks. The target is wider and is reached faster than
 * in a gentler chase. When the entity is not aggro, the offset decays toward zero each frame. All
 * jitter fields sit on the renderer instance, and lastGameTime is updated only on aggro ticks.
 */
package com.jalviren.array.client.renderers;

import com.jalviren.array.client.models.ZeroBZeroModel;
import com.jalviren.array.entity.ZeroBZeroEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class ZeroBZeroRenderer extends GeoEntityRenderer<ZeroBZeroEntity> {

    private static final float RENDER_SCALE      = 3.8f;
    /**
     * Each snap targets between 80% and 100% of this, that is 0.064 to 0.080, multiplied by
     * RENDER_SCALE because the translation follows the scale.
     */
    private static final float AGGRO_JITTER_MAX  = 0.080f;
    /**
     * Holds last 1 to 3 ticks inclusive, so with a hold of 1 the side can flip on every tick.
     */
    private static final int   JITTER_HOLD_MIN   = 1;
    private static final int   JITTER_HOLD_MAX   = 3;
    /**
     * Together with the 0.5 velocity carry below, this lets the offset reach a target in two
     * frames from rest.
     */
    private static final float SNAP_SPEED        = 0.50f;

    private float currentJitterX  = 0.0f;
    private float targetJitterX   = 0.0f;
    private float velocityX       = 0.0f;
    private int   jitterHoldTicks = 0;
    private boolean snapSide      = false;
    /**
     * The value -1 ensures the first aggro frame with a loaded level advances the state.
     */
    private long lastGameTime     = -1L;

    public ZeroBZeroRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new ZeroBZeroModel());
        this.shadowRadius = 0.0f;
    }

    @Override
    public ResourceLocation getTextureLocation(ZeroBZeroEntity instance) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/0b0.png");
    }

    @Override
    public void scaleModelForRender(float widthScale, float heightScale, PoseStack poseStack,
                                    ZeroBZeroEntity animatable, BakedGeoModel model,
                                    boolean isReRender, float partialTick,
                                    int packedLight, int packedOverlay) {
        poseStack.scale(RENDER_SCALE, RENDER_SCALE, RENDER_SCALE);

        // The state advances once per game tick, not per frame, so hold counts stay in ticks. Only
        // an aggro 0B0 advances it, as the state is shared by every 0B0 drawn.
        if (Minecraft.getInstance().level != null) {
            long gameTime = Minecraft.getInstance().level.getGameTime();
            if (gameTime != lastGameTime && animatable.getStateForRenderer() == ZeroBZeroEntity.STATE_AGGRO) {
                lastGameTime = gameTime;
                tickJitterState(animatable);
            }
        }

        // The state is read again here, so an entity that is aggro on a frame gets the spring step
        // even if the tick gate above did not fire.
        boolean isAggro = animatable.getStateForRenderer() == ZeroBZeroEntity.STATE_AGGRO;

        if (!isAggro) {
            // With a factor of 0.55 per frame, an offset of 0.080 drops to 0.044 and then to about
            // 0.024, and the translation stops once it is under 0.001.
            currentJitterX *= 0.55f;
            velocityX      *= 0.55f;
            if (Math.abs(currentJitterX) > 0.001f) {
                poseStack.translate(currentJitterX, 0.0f, 0.0f);
            }
            return;
        }

        float delta = targetJitterX - currentJitterX;
        // Velocity keeps half of itself and adds half the gap. From rest at 0 with a target of
        // 0.08: v=0.04 and x=0.04, then the gap is 0.04, v=0.04 and x=0.08.
        velocityX = velocityX * 0.5f + delta * SNAP_SPEED;
        currentJitterX += velocityX;

        poseStack.translate(currentJitterX, 0.0f, 0.0f);
    }

    /**
     * There is no state check here, because the caller only invokes this on aggro ticks. The hold
     * count left from the last aggro tick therefore carries over into the next aggro spell.
     */
    private void tickJitterState(ZeroBZeroEntity entity) {
        jitterHoldTicks--;
        if (jitterHoldTicks <= 0) {
            snapSide        = !snapSide;
            float magnitude = AGGRO_JITTER_MAX * (0.80f + (float) Math.random() * 0.20f);
            targetJitterX   = snapSide ? magnitude : -magnitude;
            // Math.random() times 3 truncates to 0 through 2, and adding 1 gives 1 through 3
            // ticks.
            jitterHoldTicks = JITTER_HOLD_MIN +
                (int)(Math.random() * (JITTER_HOLD_MAX - JITTER_HOLD_MIN + 1));
        }
    }
}
