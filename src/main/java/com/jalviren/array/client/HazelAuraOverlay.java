/*
 * Shows a full-screen aura image for a fixed time after trigger() is called. trigger() sets one
 * static countdown, the client tick handler lowers it by one each tick, and the GUI render handler
 * draws the image while the countdown is above zero. Calling trigger() again while the aura shows
 * restarts the full time instead of adding to it.
 */
package com.jalviren.array.client;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * Hazel's aura: HazelAuraPacket shows the aura image over the screen for AURA_TICKS. No GUI
 * layer is registered for it, so it draws from its own RenderGuiEvent.Post handler.
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "brokenarray", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public class HazelAuraOverlay {

    private static final ResourceLocation AURA =
            ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/hud/hazel_aura.png");

    /**
     * At the standard 20 ticks per second, 60 ticks is three seconds.
     */
    private static final int AURA_TICKS = 60;

    /**
     * Static, so the client has a single countdown; zero means hidden.
     */
    private static int auraTicks = 0;

    public static void trigger() {
        auraTicks = AURA_TICKS;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (auraTicks > 0) auraTicks--;
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        if (auraTicks <= 0) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        int w = mc.getWindow().getGuiScaledWidth();
        int h = mc.getWindow().getGuiScaledHeight();
        // The drawn size and the stated texture size are both w by h, so the whole image is
        // stretched once over the scaled window, whatever its real resolution.
        event.getGuiGraphics().blit(AURA, 0, 0, 0f, 0f, w, h, w, h);
    }
}
