/*
 * Draws the stare and chase overlays on the HUD and keeps their animation state. Stare progress
 * from setStareProgress fades in a static texture with a faint red tint and drives a buzz sound.
 * setChasing switches to a chase mode instead: static at fixed strength, a red wash and randomly
 * timed full-screen flash images, with input suppression turned on. onRenderHudPre advances the
 * timers at most once per game tick, and renderLayer draws from that state. fullReset returns
 * everything to idle and lifts suppression.
 */
package com.jalviren.array.client;

import com.jalviren.array.client.sound.StellanBuzzSoundInstance;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Random;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "brokenarray", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public class StellanHudRenderer {

    private static final ResourceLocation[] FLASH_TEXTURES = {
            ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/hud/stellan_flash_1.png"),
            ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/hud/stellan_flash_2.png")
    };

    private static final ResourceLocation[] STATIC_FRAMES = new ResourceLocation[8];

    static {
        for (int i = 0; i < STATIC_FRAMES.length; i++) {
            STATIC_FRAMES[i] = ResourceLocation.fromNamespaceAndPath(
                    "brokenarray", "textures/hud/stellan_static_" + i + ".png");
        }
    }

    private static float stareProgress  = 0f;
    private static boolean isStaring    = false;
    private static boolean isChasing    = false;

    private static int staticFrame = 0;
    private static int staticTimer = 0;
    private static final int STATIC_FRAME_TICKS = 2;

    private static int     flashTicks   = 9999;
    private static boolean showingFlash = false;
    private static int     currentIndex = 0;
    /**
     * Index of the last flash shown, or -1 when none, so pickRandom can avoid repeating it.
     */
    private static int     lastIndex    = -1;
    private static final int FLASH_MIN  = 5;
    private static final int FLASH_MAX  = 15;
    private static final int GAP_MIN    = 25;
    private static final int GAP_MAX    = 60;

    private static long lastGameTime = -1L;
    private static StellanBuzzSoundInstance activeBuzz = null;
    private static final Random RANDOM = new Random();

    public static void setStareProgress(float progress) {
        // While chasing, stare updates are ignored so they cannot restart the buzz or the stare
        // overlay.
        if (isChasing) return;

        // Clamped to 0..1 because it scales overlay alpha; a value of 1.4 is stored as 1.
        stareProgress = Math.max(0f, Math.min(1f, progress));
        isStaring = stareProgress > 0f;

        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        if (progress > 0f) {
            if (activeBuzz == null || activeBuzz.isDone()) {
                System.out.println("[Stellan] Starting buzz, progress=" + progress);
                activeBuzz = new StellanBuzzSoundInstance(mc.player);
                mc.getSoundManager().play(activeBuzz);
            }
            activeBuzz.setStareProgress(progress);
        } else {
            stopBuzz();
        }
    }

    public static void setChasing(boolean chasing) {
        isChasing = chasing;
        if (chasing) {
            isStaring = false;
            stareProgress = 0f;
            stopBuzz();
            showingFlash = false;
            // The first flash comes after a gap of 25 to 60 ticks: nextInt(36) gives 0 to 35, plus
            // GAP_MIN.
            flashTicks = GAP_MIN + RANDOM.nextInt(GAP_MAX - GAP_MIN + 1);
            lastIndex = -1;
            StellanInputSuppressor.setSuppressing(true);
        } else {
            fullReset();
        }
    }

    public static void resetDirect() {
        fullReset();
    }

    private static void fullReset() {
        stareProgress = 0f;
        isStaring     = false;
        isChasing     = false;
        showingFlash  = false;
        flashTicks    = 9999;
        lastIndex     = -1;
        // -1 matches no game time, so the next HUD event after a reset always advances the
        // animation.
        lastGameTime  = -1L;
        staticFrame   = 0;
        staticTimer   = 0;
        stopBuzz();
        StellanInputSuppressor.setSuppressing(false);
    }

    /**
     * Sends zero progress to the current sound and releases it, so the next positive progress
     * creates a new instance.
     */
    private static void stopBuzz() {
        if (activeBuzz != null) {
            activeBuzz.setStareProgress(0f);
            activeBuzz = null;
        }
    }

    public static boolean isChasing() { return isChasing; }

    @SubscribeEvent
    public static void onRenderHudPre(RenderGuiEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;

        // A dead player gets no overlay, and any stare or chase state is cleared, which also lifts
        // input suppression.
        if (!mc.player.isAlive()) {
            if (isChasing || isStaring) fullReset();
            return;
        }

        long gameTime = mc.level.getGameTime();
        // RenderGuiEvent.Pre fires every rendered frame; comparing game time limits the timers to
        // one step per game tick, and they stand still while game time does not advance.
        if (gameTime == lastGameTime) return;
        lastGameTime = gameTime;

        if (isStaring || isChasing) {
            staticTimer++;
            // The static frame changes every STATIC_FRAME_TICKS (2) ticks and wraps over the 8 frames.
            if (staticTimer >= STATIC_FRAME_TICKS) {
                staticTimer = 0;
                staticFrame = (staticFrame + 1) % STATIC_FRAMES.length;
            }
        }

        if (isChasing) {
            // Alternates between a visible flash of 5 to 15 ticks and a gap of 25 to 60 ticks,
            // each length drawn afresh when the previous phase ends.
            flashTicks--;
            if (flashTicks <= 0) {
                if (showingFlash) {
                    showingFlash = false;
                    flashTicks = GAP_MIN + RANDOM.nextInt(GAP_MAX - GAP_MIN + 1);
                } else {
                    showingFlash = true;
                    currentIndex = pickRandom();
                    flashTicks = FLASH_MIN + RANDOM.nextInt(FLASH_MAX - FLASH_MIN + 1);
                }
            }
        }
    }

    public static void renderLayer(GuiGraphics graphics, DeltaTracker deltaTracker) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || !mc.player.isAlive()) return;
        // Nothing is drawn while any screen other than chat is open.
        if (mc.screen != null && !(mc.screen instanceof ChatScreen)) return;
        if (!isStaring && !isChasing) return;

        int w = mc.getWindow().getGuiScaledWidth();
        int h = mc.getWindow().getGuiScaledHeight();

        if (isStaring && !isChasing && stareProgress > 0f) {

            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // Static opacity follows progress: at 0.5 it is drawn at 0.3 alpha.
            RenderSystem.setShaderColor(1f, 1f, 1f, stareProgress * 0.6f);
            graphics.blit(STATIC_FRAMES[staticFrame], 0, 0, 0f, 0f, w, h, w, h);
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            RenderSystem.disableBlend();

            // Red tint alpha, out of 255, is at most 20; progress 0.5 gives 10, and below 0.025 it
            // rounds to 0 and the fill is skipped.
            int redAlpha = Math.round(stareProgress * 20f);
            if (redAlpha > 0) {
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
                graphics.fill(0, 0, w, h, (redAlpha << 24) | 0xFF0000);
                RenderSystem.disableBlend();
            }
            return;
        }

        if (!isChasing) return;

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1f, 1f, 1f, 0.4f);
        graphics.blit(STATIC_FRAMES[staticFrame], 0, 0, 0f, 0f, w, h, w, h);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Fixed red wash for the chase, ARGB with alpha 0x1A (26 of 255).
        graphics.fill(0, 0, w, h, 0x1AFF0000);
        RenderSystem.disableBlend();

        // The flash is drawn last at full opacity so it sits over the static and the red wash.
        if (showingFlash) {
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            graphics.blit(FLASH_TEXTURES[currentIndex], 0, 0, 0f, 0f, w, h, w, h);
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            RenderSystem.disableBlend();
        }
    }

    private static int pickRandom() {
        int pick;
        // Re-rolls while the pick equals the last one; with two textures, consecutive flashes
        // alternate, and a single texture skips the check so the loop ends.
        do { pick = RANDOM.nextInt(FLASH_TEXTURES.length); }
        while (pick == lastIndex && FLASH_TEXTURES.length > 1);
        lastIndex = pick;
        return pick;
    }
}
