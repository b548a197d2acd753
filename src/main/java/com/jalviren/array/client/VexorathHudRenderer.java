/*
 * Cycles ten full-screen images over the HUD from startFlash until stopFlash. onRenderHudPre moves
 * to the next image every TICKS_PER_IMAGE game ticks and wraps back to the first, so the loop
 * repeats every 30 ticks for as long as the effect is on. renderLayer draws the current image
 * stretched over the whole GUI-scaled screen.
 */
package com.jalviren.array.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "brokenarray", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public class VexorathHudRenderer {

    private static final ResourceLocation[] FLASH_TEXTURES = {
            ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/hud/vexorath_flash_1.png"),
            ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/hud/vexorath_flash_2.png"),
            ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/hud/vexorath_flash_3.png"),
            ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/hud/vexorath_flash_4.png"),
            ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/hud/vexorath_flash_5.png"),
            ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/hud/vexorath_flash_6.png"),
            ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/hud/vexorath_flash_7.png"),
            ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/hud/vexorath_flash_8.png"),
            ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/hud/vexorath_flash_9.png"),
            ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/hud/vexorath_flash_10.png"),
    };

    private static final int TICKS_PER_IMAGE = 3;

    private static boolean active   = false;
    private static int     currentImage = 0;
    private static int     imageTicks   = 0;
    private static long lastGameTime    = -1L;

    public static void startFlash() {
        active       = true;
        currentImage = 0;
        imageTicks   = 0;
        // Starting at image 0 with the game-time guard cleared means the next HUD event counts as
        // a new tick.
        lastGameTime = -1L;
        System.out.println("[VexorathHud] Flash started");
    }

    public static void stopFlash() {
        active       = false;
        currentImage = 0;
        imageTicks   = 0;
        lastGameTime = -1L;
        System.out.println("[VexorathHud] Flash stopped");
    }

    public static boolean isActive() { return active; }

    @SubscribeEvent
    public static void onRenderHudPre(RenderGuiEvent.Pre event) {
        if (!active) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;

        long gameTime = mc.level.getGameTime();
        // The Pre event fires each rendered frame; only a change in game time advances the
        // counter, so frame rate does not affect speed and the images hold still while game time
        // is stopped.
        if (gameTime == lastGameTime) return;
        lastGameTime = gameTime;

        imageTicks++;
        if (imageTicks >= TICKS_PER_IMAGE) {
            imageTicks   = 0;
            // With 10 images the index runs 0..9 and then wraps to 0.
            currentImage = (currentImage + 1) % FLASH_TEXTURES.length;
        }
    }

    public static void renderLayer(GuiGraphics graphics, DeltaTracker deltaTracker) {
        if (!active) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;

        int w = mc.getWindow().getGuiScaledWidth();
        int h = mc.getWindow().getGuiScaledHeight();

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Full opacity with blending on, so the images' own alpha decides how much of the game
        // shows through.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);

        // Region size and texture size are both the screen size, so the whole texture is stretched
        // to fill the screen whatever its pixel dimensions.
        graphics.blit(
                FLASH_TEXTURES[currentImage],
                0, 0,
                0f, 0f,
                w, h,
                w, h
        );

        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();
    }
}
