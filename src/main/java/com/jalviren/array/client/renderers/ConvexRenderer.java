package com.jalviren.array.client.renderers;

import com.jalviren.array.client.models.ConvexModel;
import com.jalviren.array.entity.ConvexEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class ConvexRenderer extends GeoEntityRenderer<ConvexEntity> {

    private static final float RENDER_SCALE        = 3.333f;

    private static final float STALK_JITTER_MAX    = 0.28f;   // subtle ground creep
    private static final float AGGRO_JITTER_MAX    = 0.45f;   // bigger snaps when chasing
    private static final int   JITTER_HOLD_MIN     = 1;       // ticks
    private static final int   JITTER_HOLD_MAX     = 3;
    private static final float SNAP_SPEED          = 0.6f;    // fast convergence — sharp snaps not slides

    private float   currentJitterX = 0f;   // smoothed horizontal offset
    private float   targetJitterX  = 0f;   // where we're heading
    private float   velocityX      = 0f;   // spring velocity for X
    private int     jitterHoldTicks = 0;   // countdown until next jitter direction pick
    private boolean snapSide       = false; // last non-zero side we snapped to

    // Track the last game tick to animate only once per tick
    private long lastGameTime = -1L;
    // Game tick in which a jittering entity was last drawn; the offset state is shared by all entities
    private long lastJitterGameTime = -1L;

    public ConvexRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new ConvexModel());
        // A shadow radius of zero means no shadow is drawn for this entity.
        this.shadowRadius = 0f;
    }

    @Override
    public ResourceLocation getTextureLocation(ConvexEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/convex.png");
    }

    @Override
    public void scaleModelForRender(float widthScale, float heightScale, PoseStack poseStack,
                                    ConvexEntity animatable, BakedGeoModel model,
                                    boolean isReRender, float partialTick, int packedLight, int packedOverlay) {
        poseStack.scale(RENDER_SCALE, RENDER_SCALE, RENDER_SCALE);

        boolean jittering = animatable.isJitteringForRenderer();
        boolean jitterShownThisTick = false;

        // Without a client level there is no game time, so the jitter target stays as it was.
        if (Minecraft.getInstance().level != null) {
            long gameTime = Minecraft.getInstance().level.getGameTime();
            // A non-jittering entity leaves the shared state alone while another one jittered last tick.
            if (gameTime != lastGameTime && (jittering || lastJitterGameTime < gameTime - 1)) {
                lastGameTime = gameTime;
                // Gating on game time advances the hold countdown once per tick, however many
                // frames are drawn.
                tickJitterState(animatable);
            }
            jitterShownThisTick = lastJitterGameTime == gameTime;
            if (jittering) lastJitterGameTime = gameTime;
        }

        if (!jittering) {
            // Another entity is driving the shared offset this tick
            if (jitterShownThisTick) return;
            // Spring back to centre when not jittering
            currentJitterX *= 0.6f;
            // At 0.6 per frame, an offset of 0.45 drops under the 0.001 cutoff after about 12
            // frames.
            velocityX      *= 0.6f;
            if (Math.abs(currentJitterX) > 0.001f) {
                poseStack.translate(currentJitterX, 0f, 0f);
            }
            return;
        }

        // Horizontal jitter — fast snap-and-hang
        float delta = targetJitterX - currentJitterX;
        // With SNAP_SPEED 0.6, velocity keeps 40% and adds 60% of the gap. From rest, a 0.45
        // target moves 0.27 in the first frame.
        velocityX = velocityX * (1f - SNAP_SPEED) + delta * SNAP_SPEED;
        currentJitterX += velocityX;

        poseStack.translate(currentJitterX, 0f, 0f);
    }

    /**
     * Called once per game tick (not once per frame) to advance jitter state.
     *
     * While crawling (jittering but not chasing) uses a smaller max amplitude.
     * Once chasing, amplitude is increased so the aggro state is visually distinct.
     *
     * On each "snap" tick we pick a new short hold duration and alternate sides,
     * giving a sharp snap between offset positions rather than a smooth oscillation.
     */
    private void tickJitterState(ConvexEntity entity) {
        if (!entity.isJitteringForRenderer()) {
            // Zeroing the hold makes jitter pick a new side on the first tick it resumes.
            jitterHoldTicks = 0;
            targetJitterX   = 0f;
            return;
        }

        // Scale amplitude by state — creep is subtle, aggro is obvious
        boolean isCrawling = entity.isCurrentlyCrawlingForRenderer();
        boolean isChasing  = entity.isCurrentlyChasingForRenderer();
        // Only crawling without chasing uses the small range; chasing, or jittering while not
        // crawling, uses 0.45.
        float maxX = (isCrawling && !isChasing) ? STALK_JITTER_MAX : AGGRO_JITTER_MAX;

        jitterHoldTicks--;
        if (jitterHoldTicks <= 0) {
            // Alternate sides — always step away from current target
            snapSide = !snapSide;

            // The magnitude is 85% to 100% of maxX: 0.238 to 0.28 when stalking, 0.3825 to 0.45
            // when aggro.
            float magnitude = maxX * (0.85f + (float)Math.random() * 0.15f);
            targetJitterX = snapSide ? magnitude : -magnitude;

            // Math.random() × 3 truncates to 0 through 2, so each hold lasts 1 to 3 ticks.
            jitterHoldTicks = JITTER_HOLD_MIN +
                    (int)(Math.random() * (JITTER_HOLD_MAX - JITTER_HOLD_MIN + 1));
        }
    }
}
