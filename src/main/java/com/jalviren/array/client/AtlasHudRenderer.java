/*
 * Drives a client-side scare overlay that runs only while the chasing flag is on and a player and
 * level exist. setChasing(true) starts a 120-tick flash_2 sequence that jumps to new spots at
 * ticks 40 and 80. When that ends, the tick handler starts the main loop, which alternates a
 * randomly chosen image (12–22 ticks) with a blank gap (25–65 ticks) and, on its own timers,
 * flashes an opaque black box. onClientTick advances all timers and picks positions, while
 * renderLayer only reads that shared static state and draws it.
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

@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "brokenarray", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public class AtlasHudRenderer {

    // ── Textures ──────────────────────────────────────────────────────────
    private static final ResourceLocation FLASH_1 =
            ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/hud/atlas_flash_1.png");
    private static final ResourceLocation FLASH_2 =
            ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/hud/atlas_flash_2.png");

    // ── Flash_2 texture dimensions ────────────────────────────────────────
    private static final int   FLASH_2_TEX_W          = 1120;
    private static final int   FLASH_2_TEX_H          = 211;
    /**
     * Flash_2 is drawn at 40% of the GUI-scaled screen height, with its width taken from the
     * 1120:211 texture aspect ratio. randomiseFlash2Position and renderFlash2 both recompute the
     * size from these values, so they stay in step.
     */
    private static final float FLASH_2_HEIGHT_FRACTION = 0.40f;
    private static final int   FLASH_2_DURATION       = 120; // ticks (6s)

    // Ticks within the flash_2 sequence at which it jumps to a new position
    private static final int FLASH_2_MOVE_2 = 40;
    private static final int FLASH_2_MOVE_3 = 80;

    // ── Flash_1 timing ────────────────────────────────────────────────────
    private static final int FLASH_DURATION_MIN = 12;
    private static final int FLASH_DURATION_MAX = 22;
    private static final int GAP_MIN            = 25;
    private static final int GAP_MAX            = 65;

    // ── Black-out timing ──────────────────────────────────────────────────
    private static final int BOX_INITIAL_DELAY_MIN = 20;
    private static final int BOX_INITIAL_DELAY_MAX = 60;
    private static final int BOX_DURATION_MIN      = 8;
    private static final int BOX_DURATION_MAX      = 18;
    private static final int BOX_GAP_MIN           = 30;
    private static final int BOX_GAP_MAX           = 90;

    // ── State ─────────────────────────────────────────────────────────────
    private static boolean isChasing   = false;
    /**
     * 0 selects flash_1 when the main loop renders; any other value selects flash_2.
     */
    private static int     currentIndex = 0;
    /**
     * -1 means there is no previous pick, so the next pickRandom call accepts its first roll; it
     * is reset on every start and stop.
     */
    private static int     lastIndex    = -1;

    // Flash_2 sequence
    private static boolean flash2Active  = false;
    private static int     flash2Timer   = 0;
    private static int     flash2DrawX   = 0;
    private static int     flash2DrawY   = 0;

    // Flash_1 / main loop state
    private static boolean mainLoopRunning = false;
    private static boolean showingFlash    = false;
    private static int     flashTimer      = 0;
    private static int     gapTimer        = 0;

    /**
     * The black-out box runs independently of the flash/gap cycle, so the box can appear over an
     * image or over a gap.
     */
    private static boolean showingBox     = false;
    private static int     boxTimer       = 0;
    private static int     boxGapTimer    = 0;
    private static int     boxX           = 0;
    private static int     boxY           = 0;
    private static int     boxW           = 0;
    private static int     boxH           = 0;

    private static final Random RANDOM = new Random();

    // ── Public API ────────────────────────────────────────────────────────

    public static void setChasing(boolean chasing) {
        isChasing = chasing;
        if (chasing) {
            // Starting a chase always restarts the opening sequence from tick 0, even if one is
            // already running.
            startFlash2Sequence();
            // Stop the regular loop until flash_2 finishes
            mainLoopRunning = false;
            showingFlash    = false;
            flashTimer      = 0;
            gapTimer        = 0;
            showingBox      = false;
            boxTimer        = 0;
            boxGapTimer     = 0;
            lastIndex       = -1;
        } else {
            resetDirect();
        }
    }

    /**
     * After this call neither the tick handler nor the renderer does anything until
     * setChasing(true) is called again. Positions are left as they were, since they are chosen
     * again before they are next used.
     */
    public static void resetDirect() {
        isChasing       = false;
        flash2Active    = false;
        flash2Timer     = 0;
        mainLoopRunning = false;
        showingFlash    = false;
        flashTimer      = 0;
        gapTimer        = 0;
        showingBox      = false;
        boxTimer        = 0;
        boxGapTimer     = 0;
        lastIndex       = -1;
    }

    // ── Flash_2 helpers ───────────────────────────────────────────────────

    private static void startFlash2Sequence() {
        flash2Active = true;
        flash2Timer  = 0;
        randomiseFlash2Position();
    }

    /**
     * Choose a random position for flash_2:
     * Vertically: centred, then nudged by up to 10% of the screen height either way.
     * Horizontally: centred, then shifted by up to 60% of the screen width either way.
     */
    private static void randomiseFlash2Position() {
        Minecraft mc      = Minecraft.getInstance();
        int screenW       = mc.getWindow().getGuiScaledWidth();
        int screenH       = mc.getWindow().getGuiScaledHeight();

        // Example at a 427×240 GUI size: renderH = 96 and renderW = (int)(5.308 × 96) = 509, which
        // is wider than the screen.
        int renderH = (int) (screenH * FLASH_2_HEIGHT_FRACTION);
        int renderW = (int) ((float) FLASH_2_TEX_W / FLASH_2_TEX_H * renderH);

        // Vertical: start from the centred position, then nudge +-10% of screen height
        int centeredY = (screenH - renderH) / 2;
        // For a 240-high screen nudgeRange is 24, so nextInt(49) − 24 gives −24..24 and Y lands in
        // 48..96 around the centred 72. Below a 10-pixel height the range is 0, and nextInt(1)
        // keeps the image centred.
        int nudgeRange = (int) (screenH * 0.10f);
        int nudgeY    = RANDOM.nextInt(nudgeRange * 2 + 1) - nudgeRange;
        flash2DrawY   = centeredY + nudgeY; // always within [0, screenH-renderH]

        // Horizontal: start from the centred position, then shift by up to 60% of screen width
        int centeredX  = (screenW - renderW) / 2;
        // With the 427-wide example, centredX is −41 and the offset spans −256..256, so X falls in
        // −297..215 and much of the image can sit off-screen.
        int maxOffsetX = (int) (screenW * 0.60f);
        int offsetX    = RANDOM.nextInt(maxOffsetX * 2 + 1) - maxOffsetX;
        flash2DrawX    = centeredX + offsetX;
    }

    // ── Main loop helpers ─────────────────────────────────────────────────

    private static void startFlash(int screenW, int screenH) {
        showingFlash = true;
        currentIndex = pickRandom();
        // nextInt(11) adds 0..10, giving 12..22 ticks inclusive; startGap uses the same form to
        // get 25..65.
        flashTimer   = FLASH_DURATION_MIN + RANDOM.nextInt(FLASH_DURATION_MAX - FLASH_DURATION_MIN + 1);
        // If we picked flash_2, give it a new random position
        if (currentIndex == 1) {
            randomiseFlash2Position();
        }
    }

    private static void startGap() {
        showingFlash = false;
        gapTimer     = GAP_MIN + RANDOM.nextInt(GAP_MAX - GAP_MIN + 1);
    }

    private static void randomiseBox(int screenW, int screenH) {
        // The box spans 20–50% of the width and 15–40% of the height, so on a 427-wide screen boxW
        // is 85..213.
        boxW = (int) (screenW * (0.20 + RANDOM.nextDouble() * 0.30));
        boxH = (int) (screenH * (0.15 + RANDOM.nextDouble() * 0.25));
        // The left edge ranges from −boxW/2 up to screenW + boxW/2 − 1, so the box can hang off
        // either side by up to half its size.
        boxX = RANDOM.nextInt(screenW + boxW) - boxW / 2;
        boxY = RANDOM.nextInt(screenH + boxH) - boxH / 2;
    }

    // ── Tick ──────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // While there is no player or level, timers are frozen rather than reset, and they resume
        // where they stopped.
        if (mc.player == null || mc.level == null || !isChasing) return;

        int screenW = mc.getWindow().getGuiScaledWidth();
        int screenH = mc.getWindow().getGuiScaledHeight();

        // ── Phase 1: play flash_2 sequence ────────────────────────────────
        if (flash2Active) {
            flash2Timer++;
            // Repositioning happens only at exactly ticks 40 and 80, which splits the 120 ticks
            // into three placements of about 40 ticks each.
            if (flash2Timer == FLASH_2_MOVE_2 || flash2Timer == FLASH_2_MOVE_3) {
                randomiseFlash2Position();
            }
            if (flash2Timer >= FLASH_2_DURATION) {
                flash2Active    = false;
                flash2Timer     = 0;
                // Kick off regular loop
                mainLoopRunning = true;
                // The main loop opens straight into a flash rather than a gap, and the black box
                // waits 20..60 ticks before its first appearance.
                startFlash(screenW, screenH);
                showingBox    = false;
                boxTimer      = 0;
                boxGapTimer   = BOX_INITIAL_DELAY_MIN + RANDOM.nextInt(BOX_INITIAL_DELAY_MAX - BOX_INITIAL_DELAY_MIN + 1);
            }
            // Returning here stops the main-loop timers from counting down in the same tick the
            // loop is started.
            return; // don't run flash_1 loop during flash_2
        }

        // ── Phase 2: regular flash_1 loop ─────────────────────────────────
        if (!mainLoopRunning) return;

        // Each branch counts down once per tick and hands over at 0, so a flash set to 12 stays
        // visible for 12 ticks before the gap begins.
        if (showingFlash) {
            flashTimer--;
            if (flashTimer <= 0) {
                startGap();
            }
        } else {
            gapTimer--;
            if (gapTimer <= 0) {
                startFlash(screenW, screenH);
            }
        }

        // Black-out box
        if (showingBox) {
            // On expiry the next box waits 30..90 ticks. randomiseBox runs only when a box starts,
            // so its size and place stay fixed while it shows.
            boxTimer--;
            if (boxTimer <= 0) {
                showingBox  = false;
                boxGapTimer = BOX_GAP_MIN + RANDOM.nextInt(BOX_GAP_MAX - BOX_GAP_MIN + 1);
            }
        } else {
            boxGapTimer--;
            if (boxGapTimer <= 0) {
                showingBox = true;
                boxTimer   = BOX_DURATION_MIN + RANDOM.nextInt(BOX_DURATION_MAX - BOX_DURATION_MIN + 1);
                randomiseBox(screenW, screenH);
            }
        }
    }

    // ── Render ────────────────────────────────────────────────────────────

    public static void renderLayer(GuiGraphics graphics,
                                   DeltaTracker deltaTracker) {
        Minecraft mc = Minecraft.getInstance();
        // These are the same guards as in onClientTick, so nothing is drawn in states the tick
        // handler is not advancing.
        if (mc.player == null || mc.level == null || !isChasing) return;

        int screenW = mc.getWindow().getGuiScaledWidth();
        int screenH = mc.getWindow().getGuiScaledHeight();

        // ── Flash_2 sequence ──────────────────────────────────────────────
        if (flash2Active) {
            // During the opening sequence only flash_2 is drawn and no black box appears.
            renderFlash2(graphics, screenW, screenH);
            return;
        }

        if (!mainLoopRunning) return;

        // ── Flash_1 overlay image ─────────────────────────────────────────
        if (showingFlash) {
            if (currentIndex == 0) {
                renderFlash1(graphics, screenW, screenH);
            } else {
                renderFlash2(graphics, screenW, screenH);
            }
        }

        // ── Black-out box ─────────────────────────────────────────────────
        if (showingBox) {
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // The box is drawn after the image, so the fully opaque black fill covers it where
            // they overlap.
            graphics.fill(boxX, boxY, boxX + boxW, boxY + boxH, 0xFF000000);
            RenderSystem.disableBlend();
        }
    }

    private static void renderFlash1(GuiGraphics graphics,
                                      int screenW, int screenH) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        // Passing the screen size as both the draw size and the texture size maps the whole
        // texture across the full screen, stretched to any aspect ratio.
        graphics.blit(FLASH_1, 0, 0, 0, 0, screenW, screenH, screenW, screenH);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();
    }

    private static void renderFlash2(GuiGraphics graphics,
                                      int screenW, int screenH) {
        int renderH = (int) (screenH * FLASH_2_HEIGHT_FRACTION);
        int renderW = (int) ((float) FLASH_2_TEX_W / FLASH_2_TEX_H * renderH);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);

        // Draw scaled from native texture size to target render size
        graphics.pose().pushPose();
        graphics.pose().translate(flash2DrawX, flash2DrawY, 0);
        // The blit is issued at the texture's native 1120×211 size, and this scale shrinks it;
        // with renderH 96 the factors are 509/1120 ≈ 0.454 and 96/211 ≈ 0.455.
        graphics.pose().scale((float) renderW / FLASH_2_TEX_W,
                               (float) renderH / FLASH_2_TEX_H, 1f);
        graphics.blit(FLASH_2, 0, 0, 0, 0, FLASH_2_TEX_W, FLASH_2_TEX_H, FLASH_2_TEX_W, FLASH_2_TEX_H);
        // Popping restores the pose, so the translate and scale do not affect later GUI drawing.
        graphics.pose().popPose();

        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    private static int pickRandom() {
        // 2 textures total; retry up to 10 times to avoid repeating the last index
        int attempts = 0;
        int pick;
        // The loop rolls at most 11 times. It stops as soon as a roll differs from lastIndex, or
        // after the eleventh roll, which is kept even if it repeats.
        do {
            pick = RANDOM.nextInt(2);
        } while (++attempts <= 10 && pick == lastIndex);
        lastIndex = pick;
        return pick;
    }
}
