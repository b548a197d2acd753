package com.jalviren.array.client;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * Shakes the entire HUD render output by translating the PoseStack
 * symmetrically at the start and end of GUI rendering.
 *
 * The shake is small (±3px) and picked anew for every rendered frame.
 *
 * Also auto-stops after 45 seconds as a safety fallback.
 */
@EventBusSubscriber(modid = "brokenarray", value = Dist.CLIENT)
public class AtlasHudShakeHandler {

    /**
     * Shake and auto-stop state are global to the client.
     */
    private static boolean active = false;
    private static int autoStopTimer = 0;

    private static final float SHAKE_INTENSITY = 3.0f;
    /**
     * 900 ticks is 45 seconds at 20 ticks per second.
     */
    private static final int AUTO_STOP_TICKS = 900; // 45 seconds safety stop

    /**
     * Starting or stopping the shake also switches input suppression to match.
     */
    public static void setActive(boolean value) {
        active = value;
        if (value) {
            autoStopTimer = AUTO_STOP_TICKS;
            AtlasInputSuppressor.setSuppressing(true);
        } else {
            autoStopTimer = 0;
            AtlasInputSuppressor.setSuppressing(false);
        }
    }

    public static boolean isActive() { return active; }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (!active) return;
        autoStopTimer--;
        if (autoStopTimer <= 0) setActive(false);
    }

    @SubscribeEvent
    public static void onGuiPre(RenderGuiEvent.Pre event) {
        if (!active) return;

        // Each offset is drawn per frame from [-3, 3) pixels.
        float dx = (float)((Math.random() * SHAKE_INTENSITY * 2) - SHAKE_INTENSITY);
        float dy = (float)((Math.random() * SHAKE_INTENSITY * 2) - SHAKE_INTENSITY);

        // This push must be matched by the pop in onGuiPost within the same frame.
        event.getGuiGraphics().pose().pushPose();
        event.getGuiGraphics().pose().translate(dx, dy, 0);
    }

    @SubscribeEvent
    public static void onGuiPost(RenderGuiEvent.Post event) {
        if (!active) return;
        // Undo the translation pushed in onGuiPre
        event.getGuiGraphics().pose().popPose();
    }
}
