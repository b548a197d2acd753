/*
 * Shows a wide banner image at random spots for a limited time after setFlashing(true).
 * onClientTick counts the flash down. Every one to three ticks it decides by coin toss whether the
 * banner is visible, and picks a new position when it is. renderLayer then draws the banner at 40%
 * of screen height at that position. resetDirect and setFlashing(false) end the effect.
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
public class TrueAtlasHudRenderer {

    private static final ResourceLocation FLASH_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "brokenarray", "textures/hud/true_atlas_flash_1.png");

    private static final int FLASH_TEX_W = 1271;
    private static final int FLASH_TEX_H = 231;
    /**
     * Banner height as a share of the GUI-scaled screen height; the width follows from the
     * texture's 1271:231 ratio.
     */
    private static final float FLASH_HEIGHT_FRACTION = 0.40f;

    private static boolean flashing = false;
    private static int flashTimer   = 0;
    private static final int FLASH_DURATION = 100;

    private static final Random RANDOM = new Random();

    private static int drawX = 0;
    private static int drawY = 0;
    private static boolean showThisFrame = false;
    private static int frameTimer = 0;

    public static void setFlashing(boolean active) {
        flashing = active;
        if (active) {
            // The timer is decremented before it is checked, so the flash ends on the 100th
            // counted tick.
            flashTimer = FLASH_DURATION;
        } else {
            flashTimer = 0;
        }
    }

    public static void resetDirect() {
        flashing = false;
        flashTimer = 0;
        showThisFrame = false;
        frameTimer = 0;
        drawX = 0;
        drawY = 0;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;

        // Ticks without a player or level, or while not flashing, leave the countdown unchanged.
        if (!flashing) return;

        flashTimer--;
        if (flashTimer <= 0) {
            flashing = false;
            showThisFrame = false;
            return;
        }

        frameTimer++;
        // The threshold is drawn again each tick, so the switch is certain by the third tick and
        // may come on the first or second; showThisFrame is then a fresh coin toss.
        if (frameTimer >= 1 + RANDOM.nextInt(3)) {
            frameTimer = 0;
            showThisFrame = RANDOM.nextBoolean();

            if (showThisFrame) {
                randomisePosition();
            }
        }
    }

    private static void randomisePosition() {
        Minecraft mc = Minecraft.getInstance();
        int screenW = mc.getWindow().getGuiScaledWidth();
        int screenH = mc.getWindow().getGuiScaledHeight();

        // Example with a 480×270 GUI: height 108, and width (int)(108 × 5.502) = 594, wider than
        // the screen.
        int renderH = (int)(screenH * FLASH_HEIGHT_FRACTION);
        int renderW = (int)(renderH * ((float) FLASH_TEX_W / FLASH_TEX_H));

        int centeredY = (screenH - renderH) / 2;
        int nudgeRange = (int)(screenH * 0.10f);
        int nudgeY = RANDOM.nextInt(nudgeRange * 2 + 1) - nudgeRange;
        // Vertical nudge of up to 10% of screen height around the centre; at 270 high that is 27,
        // so drawY falls in 54..108.
        drawY = centeredY + nudgeY;

        int centeredX = (screenW - renderW) / 2;
        int maxOffsetX = (int)(screenW * 0.60f);
        int offsetX = RANDOM.nextInt(maxOffsetX * 2 + 1) - maxOffsetX;
        // Horizontal offset of up to 60% of screen width; at 480 wide, centeredX is -57 and drawX
        // falls in -345..231, so the banner often hangs partly off screen.
        drawX = centeredX + offsetX;
    }

    public static void renderLayer(GuiGraphics graphics, DeltaTracker deltaTracker) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        if (!flashing || !showThisFrame) return;

        int screenH = mc.getWindow().getGuiScaledHeight();

        // Size is recomputed from the current window each frame, while the position changes only
        // when onClientTick re-rolls it.
        int renderH = (int)(screenH * FLASH_HEIGHT_FRACTION);
        int renderW = (int)(renderH * ((float) FLASH_TEX_W / FLASH_TEX_H));

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1f, 1f, 1f, 0.8f);

        graphics.pose().pushPose();
        graphics.pose().translate(drawX, drawY, 0);
        // The texture is blitted at its native pixel size, and the pose scale shrinks it to
        // renderW by renderH, so the whole image is shown and none of it is cropped.
        graphics.pose().scale(
                (float) renderW / FLASH_TEX_W,
                (float) renderH / FLASH_TEX_H,
                1f);
        graphics.blit(FLASH_TEXTURE, 0, 0, 0f, 0f,
                FLASH_TEX_W, FLASH_TEX_H, FLASH_TEX_W, FLASH_TEX_H);
        graphics.pose().popPose();

        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();
    }
}
