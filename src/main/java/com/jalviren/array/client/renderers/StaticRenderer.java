/*
 * Renders the static entity through a GeckoLib model at three times size and, while it is in the
 * scream or chase state, shakes it sideways with a springy jitter. The jitter fields belong to the
 * renderer, not to an entity, so every static entity it draws shares one offset.
 * scaleModelForRender runs every frame but advances that state at most once per game tick, reusing
 * the last offset between ticks. Outside those two states the offset decays back toward zero.
 */
package com.jalviren.array.client.renderers;

import com.jalviren.array.client.models.StaticModel;
import com.jalviren.array.entity.StaticEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class StaticRenderer extends GeoEntityRenderer<StaticEntity> {

    private static final float RENDER_SCALE = 3.0F;
    /**
     * Peak offset; the translate is applied after scaling, so 0.03 becomes about 0.09 blocks.
     */
    private static final float JITTER_MAX = 0.03F;
    /**
     * Together with HOLD_MAX, each side is held for 2 to 4 ticks inclusive.
     */
    private static final int HOLD_MIN = 2;
    private static final int HOLD_MAX = 4;
    /**
     * Share of the remaining gap to the target blended into the velocity each tick; the rest keeps
     * the previous velocity.
     */
    private static final float SNAP_SPEED = 0.45F;

    private float currentJitterX = 0.0F;
    private float targetJitterX = 0.0F;
    private float velocityX = 0.0F;
    private int holdTicks = 0;
    private boolean snapSide = false;
    /**
     * Starts at -1 so the first game time seen always differs and triggers a jitter tick.
     */
    private long lastGameTime = -1L;

    public StaticRenderer(EntityRendererProvider.Context context) {
        super(context, new StaticModel());
        this.shadowRadius = 0.0F;
    }

    @Override
    public ResourceLocation getTextureLocation(StaticEntity entity) {
        return ResourceLocation.fromNamespaceAndPath(
                "brokenarray", "textures/entity/static.png");
    }

    @Override
    public void scaleModelForRender(float widthScale, float heightScale,
                                    PoseStack poseStack, StaticEntity animatable,
                                    BakedGeoModel model, boolean isReRender,
                                    float partialTick, int packedLight,
                                    int packedOverlay) {
        poseStack.scale(RENDER_SCALE, RENDER_SCALE, RENDER_SCALE);

        // Without a loaded level the state is left untouched and the last offset is reused.
        if (Minecraft.getInstance().level != null) {
            long gameTime = Minecraft.getInstance().level.getGameTime();
            // The first entity drawn in a new tick advances the shared state using its own state;
            // later draws in that tick only reuse the offset.
            if (gameTime != lastGameTime) {
                lastGameTime = gameTime;
                tickJitterState(animatable);
            }
        }

        // Skips the translate once the offset has decayed to practically zero.
        if (Math.abs(currentJitterX) > 0.0001F) {
            poseStack.translate(currentJitterX, 0.0F, 0.0F);
        }
    }

    private void tickJitterState(StaticEntity entity) {
        int state = entity.getStateForRenderer();
        // Only scream and chase drive the jitter; every other state takes the decay branch.
        boolean shouldJitter = state == StaticEntity.STATE_SCREAM || state == StaticEntity.STATE_CHASE;

        // Each idle tick multiplies offset and velocity by 0.65, e.g. 0.03 falls below the 0.0001
        // draw threshold after 14 ticks. Zeroing holdTicks makes the next jitter start switch side
        // on its first tick.
        if (!shouldJitter) {
            targetJitterX = 0.0F;
            currentJitterX *= 0.65F;
            velocityX *= 0.65F;
            holdTicks = 0;
            return;
        }

        // Counts down the hold; at zero or below the jitter switches to the other side.
        holdTicks--;
        if (holdTicks <= 0) {
            snapSide = !snapSide;
            // Magnitude falls between 0.85 and 1.0 of JITTER_MAX, i.e. 0.0255 to 0.03.
            float magnitude = JITTER_MAX * (0.85F + (float) Math.random() * 0.15F);
            targetJitterX = snapSide ? magnitude : -magnitude;
            // Math.random() * 3 truncates to 0, 1 or 2, giving a hold of 2, 3 or 4 ticks.
            holdTicks = HOLD_MIN + (int) (Math.random() * ((HOLD_MAX - HOLD_MIN) + 1));
        }

        float delta = targetJitterX - currentJitterX;
        // Example from rest with target 0.03: velocity 0.0135 moves the offset to 0.0135; next
        // tick delta is 0.0165, velocity 0.0135*0.55+0.0165*0.45 = 0.01485, offset 0.02835.
        velocityX = velocityX * (1.0F - SNAP_SPEED) + delta * SNAP_SPEED;
        currentJitterX += velocityX;
    }
}
