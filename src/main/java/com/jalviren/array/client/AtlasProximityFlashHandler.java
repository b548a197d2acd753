/*
 * While active, overlays a full-screen image on top of the HUD after each GUI render, switching to
 * a different random texture every third rendered frame. setActive(true) arms a 900-tick countdown
 * that onClientTick runs down. At zero it calls setActive(false), which also clears the frame
 * state. Because switching counts render frames rather than ticks, its speed follows the frame
 * rate.
 */
package com.jalviren.array.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

@EventBusSubscriber(modid = "brokenarray", value = Dist.CLIENT)
public class AtlasProximityFlashHandler {

    private static final ResourceLocation[] FLASH_TEXTURES = {
        ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/hud/atlas_flash_1.png"),
        ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/hud/atlas_flash_2.png"),
        ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/hud/atlas_flash_3.png"),
    };

    private static boolean active = false;
    private static int frameTimer = 0;
    private static int lastIndex = -1;
    private static int currentFrame = 0;
    private static int autoStopTimer = 0;

    private static final int FRAME_INTERVAL = 3;
    private static final int AUTO_STOP_TICKS = 900;
    private static final Random RANDOM = new Random();

    public static void setActive(boolean value) {
        active = value;
        if (value) {
            autoStopTimer = AUTO_STOP_TICKS;
        } else {
            frameTimer = 0;
            currentFrame = 0;
            lastIndex = -1;
            autoStopTimer = 0;
        }
    }

    public static boolean isActive() { return active; }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (!active) return;
        autoStopTimer--;
        if (autoStopTimer <= 0) {
            setActive(false);
        }
    }

    @SubscribeEvent
    public static void onGuiPost(RenderGuiEvent.Post event) {
        if (!active) return;
        if (FLASH_TEXTURES.length == 0) return;

        frameTimer++;
        // frameTimer goes 1, 2, 3 and resets at 3. So flash_1 (index 0) shows for the first two
        // frames after activation, and a new texture is picked on every third call.
        if (frameTimer >= FRAME_INTERVAL) {
            frameTimer = 0;
            int pick;
            do {
                pick = RANDOM.nextInt(FLASH_TEXTURES.length);
            } while (pick == lastIndex && FLASH_TEXTURES.length > 1);
            lastIndex = pick;
            currentFrame = pick;
        }

        Minecraft mc = Minecraft.getInstance();
        int screenW = mc.getWindow().getGuiScaledWidth();
        int screenH = mc.getWindow().getGuiScaledHeight();

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        // The screen size serves as both the draw size and the texture size, which stretches the
        // whole texture over the screen.
        event.getGuiGraphics().blit(FLASH_TEXTURES[currentFrame],
            0, 0, 0, 0, screenW, screenH, screenW, screenH);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();
    }
}
