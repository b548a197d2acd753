/*
 * Drives a client-side overlay: a tick handler moves a state machine kept in static fields, and
 * renderLayer draws whatever that state says is showing. setChasing(true) starts an opening
 * flash_2 that jumps to a new random spot twice. It then hands over to two independent loops: one
 * alternates a flash with a gap, the other an opaque black box with a gap, and the two can
 * overlap. Only onClientTick advances the timers, and it freezes them while there is no player or
 * level. Turning chasing off clears every flag and releases ConvexInputSuppressor.
 */
package com.jalviren.array.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Random;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * CONVEX MINIGAME — HUD RENDERER
 * <p>
 * On activation flash_2 is shown on its own, then a main loop of random
 * flashes (flash_2 or flash_3) and black boxes runs until chasing stops.
 * <p>
 * TIMINGS (client ticks):
 * <p>
 * FLASH_2 opening sequence: FLASH_2_DURATION ticks total
 * Move at FLASH_2_MOVE_2  — instant reposition
 * Move again at FLASH_2_MOVE_3 — instant reposition
 * Remove at FLASH_2_DURATION
 * <p>
 * FLASH per occurrence:
 * Appear  — FLASH_DURATION_MIN to FLASH_DURATION_MAX ticks (hard cut, no fade)
 * Gap     — GAP_MIN to GAP_MAX ticks
 * flash_2 or flash_3, avoiding a repeat of the previous pick
 * <p>
 * BOX per occurrence:
 * Delay   — BOX_INITIAL_DELAY_MIN to BOX_INITIAL_DELAY_MAX ticks
 * Appear  — BOX_DURATION_MIN to BOX_DURATION_MAX ticks (hard cut)
 * Gap     — BOX_GAP_MIN to BOX_GAP_MAX ticks
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "brokenarray", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public class ConvexHudRenderer {

    // ── Textures ──────────────────────────────────────────────────────────────
    private static final ResourceLocation FLASH_2 =
            ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/hud/convex_flash_2.png");
    private static final ResourceLocation FLASH_3 =
            ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/hud/convex_flash_3.png");

    // ── Flash_2 natural size ──────────────────────────────────────────────────
    private static final int FLASH_2_TEX_W = 1364;
    /**
     * Native pixel size of the flash_2 image; renderFlash2 blits at exactly this size and then
     * scales the pose, so these values must match the image for the aspect ratio to hold.
     */
    private static final int FLASH_2_TEX_H = 241;
    /**
     * Flash_2 is drawn 40% of the GUI-scaled height tall, and its width follows the texture
     * aspect, so it can end up wider than the screen.
     */
    private static final float FLASH_2_HEIGHT_FRACTION = 0.40f;

    // ── Flash_2 timings (client ticks) ───────────────────────────────────────
    private static final int FLASH_2_DURATION = 120;
    private static final int FLASH_2_MOVE_2 = 40;  // first reposition
    private static final int FLASH_2_MOVE_3 = 80;  // second reposition

    // ── Flash timings ─────────────────────────────────────────────────────────
    private static final int FLASH_DURATION_MIN = 12;
    /**
     * Every range is inclusive because each draw is MIN + nextInt(MAX - MIN + 1), so a flash lasts
     * 12 to 22 ticks and a gap 25 to 65.
     */
    private static final int FLASH_DURATION_MAX = 22;
    private static final int GAP_MIN = 25;
    private static final int GAP_MAX = 65;

    // ── Box timings ───────────────────────────────────────────────────────────
    private static final int BOX_INITIAL_DELAY_MIN = 20;
    /**
     * Only the first box after the opening flash waits 20 to 60 ticks; every later box waits
     * BOX_GAP_MIN to BOX_GAP_MAX instead.
     */
    private static final int BOX_INITIAL_DELAY_MAX = 60;
    private static final int BOX_DURATION_MIN = 8;
    private static final int BOX_DURATION_MAX = 18;
    private static final int BOX_GAP_MIN = 30;
    private static final int BOX_GAP_MAX = 90;

    // ── State ─────────────────────────────────────────────────────────────────
    private static boolean isChasing = false;
    private static int currentIndex = 0;   // 0 = flash_2, 1 = flash_3
    /**
     * -1 matches neither possible pick, so the first pickRandom after a reset accepts either
     * texture.
     */
    private static int lastIndex = -1;

    // Flash_2 sequence (runs once on activation)
    private static boolean flash2Active = false;
    /**
     * This timer counts up from 0 while flash2Active, whereas the main-loop timers count down to
     * zero.
     */
    private static int flash2Timer = 0;
    /**
     * Top-left corner of flash_2 in GUI-scaled pixels, shared by the opening sequence and by any
     * main-loop flash that picks index 0; it can be negative or off screen.
     */
    private static int flash2DrawX = 0;
    private static int flash2DrawY = 0;

    // Flash / box main loop
    private static boolean mainLoopRunning = false;
    private static boolean showingFlash = false;
    /**
     * flashTimer is only read while showingFlash is true and gapTimer only while it is false; each
     * counts down and flips the phase when it reaches zero.
     */
    private static int flashTimer = 0;
    private static int gapTimer = 0;

    private static boolean showingBox = false;
    private static int boxTimer = 0;
    private static int boxGapTimer = 0;
    /**
     * Box rectangle in GUI-scaled pixels, rolled once when a box starts and held until it ends.
     */
    private static int boxX = 0, boxY = 0, boxW = 0, boxH = 0;

    private static final Random RANDOM = new Random();

    /**
     * Turning chasing on restarts from the opening flash even mid-run and clears the main loop, so
     * nothing else is drawn until flash_2 finishes.
     */
    public static void setChasing(boolean chasing) {
        isChasing = chasing;
        if (chasing) {
            // Suppression is switched on here and off only in resetDirect, so each run has to end
            // through setChasing(false) or resetDirect to release it.
            ConvexInputSuppressor.setSuppressing(true);
            startFlash2Sequence();
            mainLoopRunning = false;
            showingFlash = false;
            flashTimer = 0;
            gapTimer = 0;
            showingBox = false;
            boxTimer = 0;
            boxGapTimer = 0;
            lastIndex = -1;
        } else {
            resetDirect();
        }
    }

    /**
     * Flash_2 position and box geometry are left untouched because nothing reads them until a new
     * run rolls fresh values.
     */
    public static void resetDirect() {
        isChasing = false;
        flash2Active = false;
        flash2Timer = 0;
        mainLoopRunning = false;
        showingFlash = false;
        flashTimer = 0;
        gapTimer = 0;
        showingBox = false;
        boxTimer = 0;
        boxGapTimer = 0;
        lastIndex = -1;
        // Releasing suppression also closes any open screen while connected.
        ConvexInputSuppressor.setSuppressing(false);
    }

    // ── Flash_2 sequence ──────────────────────────────────────────────────────

    private static void startFlash2Sequence() {
        flash2Active = true;
        flash2Timer = 0;
        randomiseFlash2Position();
    }

    /**
     * Uses the window size at the moment of the call, so after a resize this corner stays put
     * while renderFlash2 recomputes the size every frame.
     */
    private static void randomiseFlash2Position() {
        Minecraft mc = Minecraft.getInstance();
        int screenW = mc.getWindow().getGuiScaledWidth();
        int screenH = mc.getWindow().getGuiScaledHeight();

        int renderH = (int) (screenH * FLASH_2_HEIGHT_FRACTION);
        // Width keeps the texture's aspect: a scaled height of 240 gives renderH 96 and renderW
        // 1364/241*96 ≈ 543.
        int renderW = (int) ((float) FLASH_2_TEX_W / FLASH_2_TEX_H * renderH);

        // Vertical: ±10% of screenH from vertical centre
        int centeredY = (screenH - renderH) / 2;
        int nudgeRange = (int) (screenH * 0.10f);
        // nextInt(2r+1) - r spans -r to r inclusive, and its bound stays at least 1 even when r is
        // 0; with a height of 240, centeredY is 72 and r is 24, so the top edge lands between 48
        // and 96.
        int nudgeY = RANDOM.nextInt(nudgeRange * 2 + 1) - nudgeRange;
        flash2DrawY = centeredY + nudgeY;

        // Horizontal: ±60% of screenW from horizontal centre
        int centeredX = (screenW - renderW) / 2;
        int maxOffsetX = (int) (screenW * 0.60f);
        // The horizontal swing is far wider than the vertical one: on a 480-wide screen centeredX
        // is (480-543)/2 = -31 and the offset spans ±288, so the image can sit mostly off either
        // edge.
        int offsetX = RANDOM.nextInt(maxOffsetX * 2 + 1) - maxOffsetX;
        flash2DrawX = centeredX + offsetX;
    }

    // ── Main loop ─────────────────────────────────────────────────────────────

    private static void startFlash(int screenW, int screenH) {
        showingFlash = true;
        // pickRandom records this choice in lastIndex, which the next call tries to avoid
        // repeating.
        currentIndex = pickRandom();
        flashTimer = FLASH_DURATION_MIN + RANDOM.nextInt(FLASH_DURATION_MAX - FLASH_DURATION_MIN + 1);
        // Only index 0 gets a new position, because flash_3 always covers the whole screen.
        if (currentIndex == 0) {
            randomiseFlash2Position();
        }
    }

    private static void startGap() {
        showingFlash = false;
        gapTimer = GAP_MIN + RANDOM.nextInt(GAP_MAX - GAP_MIN + 1);
    }

    private static void randomiseBox(int screenW, int screenH) {
        // Width is 20% to 50% of the screen and height 15% to 40%.
        boxW = (int) (screenW * (0.2 + RANDOM.nextDouble() * 0.3));
        boxH = (int) (screenH * (0.15 + RANDOM.nextDouble() * 0.25));
        // X is drawn from -boxW/2 to screenW + boxW/2 - 1, so up to half the box can hang past
        // either edge; for example, screenW 480 and boxW 144 give -72 to 551.
        boxX = RANDOM.nextInt(screenW + boxW) - boxW / 2;
        boxY = RANDOM.nextInt(screenH + boxH) - boxH / 2;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // With no player or level the timers stop where they are rather than resetting, so the run
        // resumes once both exist again.
        if (mc.player == null || mc.level == null) return;
        if (!isChasing) return;

        int screenW = mc.getWindow().getGuiScaledWidth();
        int screenH = mc.getWindow().getGuiScaledHeight();

        // ── Flash_2: tick and handle repositions ──────────────────────────────
        if (flash2Active) {
            flash2Timer++;
            // Testing equality on a counter that rises by one per tick makes each reposition fire
            // exactly once, on ticks 40 and 80.
            if (flash2Timer == FLASH_2_MOVE_2 || flash2Timer == FLASH_2_MOVE_3) {
                randomiseFlash2Position();
            }
            // On tick 120 the main loop starts with a flash straight away, while the box loop
            // first waits its initial delay.
            if (flash2Timer >= FLASH_2_DURATION) {
                flash2Active = false;
                flash2Timer = 0;
                mainLoopRunning = true;
                startFlash(screenW, screenH);
                // First box waits a random delay — never pops immediately after flash_2
                showingBox = false;
                boxTimer = 0;
                boxGapTimer = BOX_INITIAL_DELAY_MIN + RANDOM.nextInt(BOX_INITIAL_DELAY_MAX - BOX_INITIAL_DELAY_MIN + 1);
            }
            return; // don't run the main loop until flash_2 finishes
        }

        if (!mainLoopRunning) return;

        // ── Flash ─────────────────────────────────────────────────────────────
        if (showingFlash) {
            flashTimer--;
            // A flash set to 12 reaches zero on the 12th tick after it starts, so it is shown for
            // 12 ticks before the gap begins.
            if (flashTimer <= 0) startGap();
        } else {
            gapTimer--;
            if (gapTimer <= 0) startFlash(screenW, screenH);
        }

        // ── Box ───────────────────────────────────────────────────────────────
        if (showingBox) {
            // The flash and box branches both run every tick and don't depend on each other, so a
            // box can appear during a flash or during a gap.
            boxTimer--;
            if (boxTimer <= 0) {
                showingBox = false;
                boxGapTimer = BOX_GAP_MIN + RANDOM.nextInt(BOX_GAP_MAX - BOX_GAP_MIN + 1);
            }
        } else {
            boxGapTimer--;
            if (boxGapTimer <= 0) {
                showingBox = true;
                boxTimer = BOX_DURATION_MIN + RANDOM.nextInt(BOX_DURATION_MAX - BOX_DURATION_MIN + 1);
                randomiseBox(screenW, screenH);
            }
        }
    }

    // ── Rendering ─────────────────────────────────────────────────────────────

    public static void renderLayer(GuiGraphics graphics, DeltaTracker deltaTracker) {
        // Only reads the state that onClientTick keeps, so every frame between two ticks draws the
        // same picture.
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        if (!isChasing) return;

        int screenW = mc.getWindow().getGuiScaledWidth();
        int screenH = mc.getWindow().getGuiScaledHeight();

        // ── Flash_2 ───────────────────────────────────────────────────────────
        if (flash2Active) {
            // While the opening flash runs nothing else is drawn, matching the tick handler, which
            // skips both loops during that time.
            renderFlash2(graphics, screenW, screenH);
            return;
        }

        if (!mainLoopRunning) return;

        // ── Flash ─────────────────────────────────────────────────────────────
        if (showingFlash) {
            if (currentIndex == 0) renderFlash2(graphics, screenW, screenH);
            else renderFlash3(graphics, screenW, screenH);
        }

        // ── Box ───────────────────────────────────────────────────────────────
        if (showingBox) {
            // The box is drawn after any flash, so it covers the flash where they overlap;
            // 0xFF000000 is fully opaque black.
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            graphics.fill(boxX, boxY, boxX + boxW, boxY + boxH, 0xFF000000);
            RenderSystem.disableBlend();
        }
    }

    private static void renderFlash3(GuiGraphics graphics, int screenW, int screenH) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Shader colour is set to white before and after the blit, so a tint left by other drawing
        // neither colours the flash nor carries past it.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        // Passing screenW and screenH as both the drawn size and the texture size maps the whole
        // texture exactly once onto the full screen, whatever the image's real size.
        graphics.blit(FLASH_3, 0, 0, 0, 0, screenW, screenH, screenW, screenH);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();
    }

    private static void renderFlash2(GuiGraphics graphics, int screenW, int screenH) {
        int renderH = (int) (screenH * FLASH_2_HEIGHT_FRACTION);
        int renderW = (int) ((float) FLASH_2_TEX_W / FLASH_2_TEX_H * renderH);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);

        graphics.pose().pushPose();
        // The pose is moved to the rolled corner and scaled so the texture, blitted at its native
        // 1364 by 241, comes out renderW by renderH; with renderH 96 and renderW 543 both factors
        // are about 0.398.
        graphics.pose().translate(flash2DrawX, flash2DrawY, 0);
        graphics.pose().scale(
                (float) renderW / FLASH_2_TEX_W,
                (float) renderH / FLASH_2_TEX_H,
                1f);
        graphics.blit(FLASH_2, 0, 0, 0, 0, FLASH_2_TEX_W, FLASH_2_TEX_H,
                FLASH_2_TEX_W, FLASH_2_TEX_H);
        // popPose has to pair with pushPose, or the translate and scale would carry into every
        // later HUD draw.
        graphics.pose().popPose();

        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private static int pickRandom() {
        // Redraws while the pick equals lastIndex, for at most 11 draws; each draw has a 1 in 2
        // chance of repeating, so a repeat still gets through about once in 2048 calls.
        int attempts = 0, pick;
        do {
            pick = RANDOM.nextInt(2);
        } while (++attempts <= 10 && pick == lastIndex);
        lastIndex = pick;
        return pick;
    }
}
