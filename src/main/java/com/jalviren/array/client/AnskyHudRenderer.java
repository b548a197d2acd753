/*
 * Draws the chase jumpscare overlay on the HUD, driven by static state that onClientTick advances
 * and renderLayer reads. triggerJumpscare starts a 120-tick opening phase that shows the wide
 * flash image and moves it at ticks 40 and 80. It then hands over to a main loop in which short
 * flashes of one of two images alternate with longer gaps, while black boxes appear on an
 * independent timer of their own. Nothing is drawn and the state is reset while the player is in
 * the array dimension. Tick and render must share these fields, so stopJumpscare/resetDirect end
 * everything at once.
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
public class AnskyHudRenderer {

    private static final ResourceLocation FLASH_2 =
            ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/hud/ansky_flash_2.png");
    private static final ResourceLocation FLASH_3 =
            ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/hud/ansky_flash_3.png");

    // Texture dimensions of ansky_flash_2.png
    private static final int FLASH_2_TEX_W = 1252;
    /**
     * Aspect ratio 1252/222 is about 5.64, so the drawn width is about 5.64 times the drawn
     * height.
     */
    private static final int FLASH_2_TEX_H = 222;

    // Height as a fraction of screen height; width follows the texture's aspect ratio.
    private static final float FLASH_2_HEIGHT_FRACTION = 0.4f;

    // Opening sequence
    private static final int FLASH_2_DURATION = 120;
    /**
     * Opening-phase ticks at which the wide image jumps to a new random position.
     */
    private static final int FLASH_2_MOVE_2  = 40;
    private static final int FLASH_2_MOVE_3  = 80;

    // Main loop timings
    private static final int FLASH_DURATION_MIN = 4;
    /**
     * Flash lengths and gaps are inclusive tick ranges: flashes last 4-10 ticks and gaps 100-250
     * ticks.
     */
    private static final int FLASH_DURATION_MAX = 10;
    private static final int GAP_MIN = 100;
    private static final int GAP_MAX = 250;

    // Black box timings
    private static final int BOX_INITIAL_DELAY_MIN = 20;
    /**
     * The first box appears 20-60 ticks into the main loop; later boxes last 4-10 ticks and are
     * spaced 60-150 ticks apart.
     */
    private static final int BOX_INITIAL_DELAY_MAX = 60;
    private static final int BOX_DURATION_MIN = 4;
    private static final int BOX_DURATION_MAX = 10;
    private static final int BOX_GAP_MIN = 60;
    private static final int BOX_GAP_MAX = 150;

    // State
    private static boolean isChasing = false;
    private static int currentIndex = 0;
    /**
     * -1 means no image has been shown yet, so pickRandom accepts either index on the first draw.
     */
    private static int lastIndex = -1;

    // Opening sequence state
    private static boolean flash2Active = false;
    private static int flash2Timer = 0;
    private static int flash2DrawX = 0;
    private static int flash2DrawY = 0;

    // Main loop state
    private static boolean mainLoopRunning = false;
    private static boolean showingFlash = false;
    private static int flashTimer = 0;
    private static int gapTimer = 0;

    // Black box state
    private static boolean showingBox = false;
    private static int boxTimer = 0;
    private static int boxGapTimer = 0;
    private static int boxX = 0;
    private static int boxY = 0;
    private static int boxW = 0;
    private static int boxH = 0;

    private static final Random RANDOM = new Random();

    /**
     * Calls while a chase is running are ignored, so an ongoing sequence is never restarted
     * midway.
     */
    public static void triggerJumpscare() {
        if (isChasing) return;

        isChasing = true;
        lastIndex = -1;

        flash2Active = true;
        flash2Timer = 0;

        mainLoopRunning = false;
        showingFlash = false;
        flashTimer = 0;
        gapTimer = 0;

        showingBox = false;
        boxTimer = 0;
        boxGapTimer = 0;

        randomiseFlash2Position();
    }

    public static void stopJumpscare() {
        // Currently the same as resetDirect plus a log line.
        System.out.println("[BrokenArray] AnskyHudRenderer stopJumpscare");
        resetDirect();
    }

    // Resets all jumpscare state without any dimension check
    public static void resetDirect() {
        System.out.println("[BrokenArray] AnskyHudRenderer resetDirect");
        // currentIndex and the draw positions are left as they are; triggerJumpscare and
        // startFlash set them again before they are used.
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
    }

    /**
     * Both onClientTick and renderLayer use this check, so the overlay neither advances nor draws
     * inside that dimension.
     */
    private static boolean isInArrayDimension() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return false;
        return mc.level.dimension().location()
                .equals(ResourceLocation.fromNamespaceAndPath("brokenarray", "the_array"));
    }

    private static void randomiseFlash2Position() {
        Minecraft mc = Minecraft.getInstance();
        int screenW = mc.getWindow().getGuiScaledWidth();
        int screenH = mc.getWindow().getGuiScaledHeight();

        // Example with a 240-high, 427-wide GUI: renderH = 96, renderW = 541, centeredY = 72 and
        // the nudge is within plus or minus 24. The X offset can reach 60% of the width (plus or
        // minus 256), so the image may hang partly off screen.
        int renderH = (int)(screenH * FLASH_2_HEIGHT_FRACTION);
        int renderW = (int)(renderH * ((float)FLASH_2_TEX_W / FLASH_2_TEX_H));

        int centeredY = (screenH - renderH) / 2;
        int nudgeRange = (int)(screenH * 0.10f);
        int nudgeY = RANDOM.nextInt(nudgeRange * 2 + 1) - nudgeRange;
        flash2DrawY = centeredY + nudgeY;

        int centeredX = (screenW - renderW) / 2;
        int maxOffsetX = (int)(screenW * 0.60f);
        int offsetX = RANDOM.nextInt(maxOffsetX * 2 + 1) - maxOffsetX;
        flash2DrawX = centeredX + offsetX;
    }

    private static void randomiseBox(int screenW, int screenH) {
        // Width is 20-50% of the screen and height 15-40%.
        boxW = (int)(screenW * (0.20 + RANDOM.nextDouble() * 0.30));
        boxH = (int)(screenH * (0.15 + RANDOM.nextDouble() * 0.25));
        // nextInt(screenW + boxW) minus half the box width lets the box start up to half its size
        // beyond either edge, so it can be partly clipped.
        boxX = RANDOM.nextInt(screenW + boxW) - (boxW / 2);
        boxY = RANDOM.nextInt(screenH + boxH) - (boxH / 2);
    }

    private static void startFlash(int screenW, int screenH) {
        showingFlash = true;
        currentIndex = pickRandom();
        flashTimer = FLASH_DURATION_MIN + RANDOM.nextInt(FLASH_DURATION_MAX - FLASH_DURATION_MIN + 1);
        // Index 0 is the wide image, which gets a fresh position for each flash; index 1 is the
        // full-screen image, which needs no position.
        if (currentIndex == 0) {
            randomiseFlash2Position();
        }
    }

    private static void startGap() {
        showingFlash = false;
        gapTimer = GAP_MIN + RANDOM.nextInt(GAP_MAX - GAP_MIN + 1);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;

        // If we enter the array dimension while chasing, reset immediately
        if (isInArrayDimension()) {
            if (isChasing) {
                stopJumpscare();
            }
            return;
        }

        if (!isChasing) return;

        int screenW = mc.getWindow().getGuiScaledWidth();
        int screenH = mc.getWindow().getGuiScaledHeight();

        // During the opening phase the main-loop timers are not advanced; the return at the end
        // keeps them frozen until the handover.
        if (flash2Active) {
            flash2Timer++;
            if (flash2Timer == FLASH_2_MOVE_2 || flash2Timer == FLASH_2_MOVE_3) {
                randomiseFlash2Position();
            }
            if (flash2Timer >= FLASH_2_DURATION) {
                flash2Active = false;
                flash2Timer = 0;
                mainLoopRunning = true;
                startFlash(screenW, screenH);
                showingBox = false;
                boxTimer = 0;
                // The box timer is re-armed at handover, so the first box comes 20-60 ticks after
                // the opening ends and not on the handover tick.
                boxGapTimer = BOX_INITIAL_DELAY_MIN + RANDOM.nextInt(BOX_INITIAL_DELAY_MAX - BOX_INITIAL_DELAY_MIN + 1);
            }
            return;
        }

        if (!mainLoopRunning) return;

        // Flash/gap and box/box-gap are two separate state machines, so a box can appear over a
        // flash or during a gap.
        if (showingFlash) {
            flashTimer--;
            if (flashTimer <= 0) startGap();
        } else {
            gapTimer--;
            if (gapTimer <= 0) startFlash(screenW, screenH);
        }

        if (showingBox) {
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

    /**
     * Repeats the tick handler's guards so that a frame drawn before the next tick still shows
     * nothing inside the array dimension.
     */
    public static void renderLayer(GuiGraphics graphics, DeltaTracker deltaTracker) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        if (isInArrayDimension()) return;
        if (!isChasing) return;

        int screenW = mc.getWindow().getGuiScaledWidth();
        int screenH = mc.getWindow().getGuiScaledHeight();

        if (flash2Active) {
            renderFlash2(graphics, screenW, screenH);
            return;
        }

        if (!mainLoopRunning) return;

        if (showingFlash) {
            if (currentIndex == 0) {
                renderFlash2(graphics, screenW, screenH);
            } else {
                renderFlash3(graphics, screenW, screenH);
            }
        }

        if (showingBox) {
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // An opaque black rectangle (alpha 0xFF) that hides whatever lies beneath it,
            // including a flash image.
            graphics.fill(boxX, boxY, boxX + boxW, boxY + boxH, 0xFF000000);
            RenderSystem.disableBlend();
        }
    }

    private static void renderFlash3(GuiGraphics graphics, int screenW, int screenH) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);

        // Passing the screen size as both the drawn size and the texture size maps the whole
        // texture onto the whole screen, stretching it to fit.
        graphics.blit(
                FLASH_3,
                0, 0,
                0.0f, 0.0f,
                screenW, screenH,
                screenW, screenH
        );

        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
        RenderSystem.disableBlend();
    }

    private static void renderFlash2(GuiGraphics graphics, int screenW, int screenH) {
        int renderH = (int)(screenH * FLASH_2_HEIGHT_FRACTION);
        int renderW = (int)(renderH * ((float)FLASH_2_TEX_W / FLASH_2_TEX_H));

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);

        // The image is drawn at its native 1252x222 and the pose is scaled down to renderW x
        // renderH; popPose undoes the transform for later HUD drawing.
        graphics.pose().pushPose();
        graphics.pose().translate(flash2DrawX, flash2DrawY, 0);
        graphics.pose().scale(
                (float)renderW / FLASH_2_TEX_W,
                (float)renderH / FLASH_2_TEX_H,
                1.0f
        );
        graphics.blit(
                FLASH_2,
                0, 0,
                0.0f, 0.0f,
                FLASH_2_TEX_W, FLASH_2_TEX_H,
                FLASH_2_TEX_W, FLASH_2_TEX_H
        );
        graphics.pose().popPose();

        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
        RenderSystem.disableBlend();
    }

    /**
     * Redraws up to 11 times to avoid repeating the previous image; with two choices a repeat
     * survives all draws with a chance of 1 in 2048, and the first call (lastIndex -1) always
     * takes one draw.
     */
    private static int pickRandom() {
        int attempts = 0;
        int pick;
        do {
            pick = RANDOM.nextInt(2);
            attempts++;
        } while (attempts <= 10 && pick == lastIndex);
        lastIndex = pick;
        return pick;
    }

    public static boolean isJumpscareActive() {
        return isChasing;
    }
}
