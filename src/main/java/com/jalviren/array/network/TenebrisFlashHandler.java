/*
 * Drives a flickering image on the client while a flag set through TenebrisFlashPacket is on.
 * After every client tick, onClientTick decides at random intervals whether the image shows and
 * rolls a random position. renderLayer reads the shared static flags on each frame and draws the
 * texture scaled and centred. setFlashing(false) and resetDirect clear the state, and the tick
 * handler resets it itself once the player dies.
 */
package com.jalviren.array.network;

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
public class TenebrisFlashHandler {

    private static final ResourceLocation FLASH_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/hud/tenebris_flash.png");

    /**
     * These are the pixel dimensions of the texture file. The render path uses them for the aspect
     * ratio and for the blit's source region, so they must match the image.
     */
    private static final int FLASH_TEX_W = 1356;
    private static final int FLASH_TEX_H = 292;

    /**
     * onClientTick writes these statics and renderLayer reads the flags.
     */
    private static boolean flashing = false;
    private static final Random RANDOM = new Random();

    private static int drawX = 0;
    private static int drawY = 0;

    private static boolean showThisFrame = false;
    private static int frameTimer = 0;

    /**
     * Sets the share of the GUI-scaled screen height the image fills; its width follows from the
     * texture's aspect ratio.
     */
    private static final float FLASH_HEIGHT_FRACTION = 0.40f;

    /**
     * Turning the effect off also clears the frame state, so a later turn-on starts hidden with a
     * fresh timer.
     */
    public static void setFlashing(boolean active) {
        flashing = active;
        if (!active) {
            showThisFrame = false;
            frameTimer = 0;
            drawX = 0;
            drawY = 0;
        }
    }

    public static boolean isFlashing() { return flashing; }

    /**
     * Clears everything, including the flag; the tick handler calls this when the player is dead.
     */
    public static void resetDirect() {
        flashing = false;
        showThisFrame = false;
        frameTimer = 0;
        drawX = 0;
        drawY = 0;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;

        if (!flashing) return;

        // Death ends the effect locally without waiting for a packet to turn it off.
        if (!mc.player.isAlive()) {
            resetDirect();
            return;
        }

        frameTimer++;
        // The threshold is re-rolled on each tick as 1 to 3, so a new show/hide choice fires on
        // the first tick with chance 1/3. If it has not yet fired, it fires on the second tick
        // with chance 2/3, and it always fires by the third.
        if (frameTimer >= 1 + RANDOM.nextInt(3)) {
            frameTimer = 0;
            showThisFrame = RANDOM.nextBoolean();

            if (showThisFrame) {
                int screenW = mc.getWindow().getGuiScaledWidth();
                int screenH = mc.getWindow().getGuiScaledHeight();
                int centeredX = (screenW - FLASH_TEX_W) / 2;
                int centeredY = (screenH - FLASH_TEX_H) / 2;

                int maxOffsetX = (int)(screenW * 0.60f);
                int maxOffsetY = (int)(screenH * 0.10f);

                // nextInt(2m+1) - m gives an offset from -m to m. For a 480-wide screen m is 288,
                // so nextInt(577) yields 0..576 and the offset runs from -288 to 288.
                drawX = centeredX + (RANDOM.nextInt(maxOffsetX * 2 + 1) - maxOffsetX);
                drawY = centeredY + (RANDOM.nextInt(maxOffsetY * 2 + 1) - maxOffsetY);
            }
        }
    }

    public static void renderLayer(GuiGraphics graphics, DeltaTracker deltaTracker) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;

        // Nothing is drawn between the random on-phases, which makes the image flicker.
        if (!flashing || !showThisFrame) return;

        int screenW = mc.getWindow().getGuiScaledWidth();
        int screenH = mc.getWindow().getGuiScaledHeight();

        int renderH = (int)(screenH * FLASH_HEIGHT_FRACTION);
        // Width keeps the texture's 1356:292 ratio. For a 240-high screen renderH is 96 and
        // renderW is (int)(96 × 4.644) = 445.
        int renderW = (int)(renderH * ((float) FLASH_TEX_W / FLASH_TEX_H));

        // Center on screen
        int centeredX = (screenW - renderW) / 2;
        // Integer division is used here. When the image is wider than the screen the origin goes
        // negative, e.g. (427 - 445) / 2 = -9, and the sides are cut off.
        int centeredY = (screenH - renderH) / 2;

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Blending with 0.85 alpha makes the image slightly see-through. The colour is reset to
        // opaque and blending is disabled after the draw, so later HUD elements are not tinted.
        RenderSystem.setShaderColor(1f, 1f, 1f, 0.85f);

        // Draw the full texture scaled to renderW x renderH
        graphics.pose().pushPose();
        graphics.pose().translate(centeredX, centeredY, 0.0f);
        // Scaling the pose by renderW/1356 and renderH/292 lets the blit draw the texture at its
        // native pixel size and still fill the computed size. pushPose and popPose keep this
        // transform from leaking into other drawing.
        graphics.pose().scale(
                (float) renderW / FLASH_TEX_W,
                (float) renderH / FLASH_TEX_H,
                1.0f
        );
        // The source region is the whole texture, with the texture size given as the same
        // 1356×292.
        graphics.blit(FLASH_TEXTURE, 0, 0, 0.0f, 0.0f, FLASH_TEX_W, FLASH_TEX_H, FLASH_TEX_W, FLASH_TEX_H);
        graphics.pose().popPose();

        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();
    }
}
