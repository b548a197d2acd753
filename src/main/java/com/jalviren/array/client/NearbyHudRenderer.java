package com.jalviren.array.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * Nearby's HUD. The chase flash flickers on while NearbyChasePacket says a chase is running, and
 * NearbyJumpscarePacket shows the jumpscare image for JUMPSCARE_TICKS. No GUI layer is registered
 * for it, so it draws from its own RenderGuiEvent.Post handler, as BroadcastHudRenderer's
 * timers run from their own tick handler.
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "brokenarray", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public class NearbyHudRenderer {

    private static final ResourceLocation CHASE_FLASH =
            ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/hud/nearby_flash.png");
    private static final ResourceLocation JUMPSCARE =
            ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/hud/nearby_jumpscare.png");

    private static final int JUMPSCARE_TICKS = 40;
    /**
     * The flash is shown for FLICKER_TICKS, hidden for FLICKER_TICKS, and so on.
     */
    private static final int FLICKER_TICKS = 4;

    private static boolean chaseFlash = false;
    private static int chaseTicks = 0;
    private static int jumpscareTicks = 0;

    public static void setChaseFlash(boolean active) {
        chaseFlash = active;
        chaseTicks = 0;
    }

    public static void triggerJumpscare() {
        jumpscareTicks = JUMPSCARE_TICKS;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (chaseFlash) chaseTicks++;
        if (jumpscareTicks > 0) jumpscareTicks--;
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        GuiGraphics graphics = event.getGuiGraphics();
        int w = mc.getWindow().getGuiScaledWidth();
        int h = mc.getWindow().getGuiScaledHeight();

        if (chaseFlash && (chaseTicks / FLICKER_TICKS) % 2 == 0) {
            graphics.blit(CHASE_FLASH, 0, 0, 0f, 0f, w, h, w, h);
        }
        if (jumpscareTicks > 0) {
            graphics.blit(JUMPSCARE, 0, 0, 0f, 0f, w, h, w, h);
        }
    }
}
