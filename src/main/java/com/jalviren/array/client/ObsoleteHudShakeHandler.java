/*
 * Shakes the HUD for SHAKE_DURATION_TICKS client ticks after trigger() is called. It pushes a
 * randomly translated GUI pose before the GUI renders and pops it afterwards. trigger sets active
 * and shakeTicks, the client tick counts them down, and the render handlers read them to size the
 * offset.
 */
package com.jalviren.array.client;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

@EventBusSubscriber(modid = "brokenarray", value = Dist.CLIENT)
public class ObsoleteHudShakeHandler {

    private static boolean active = false;
    private static int shakeTicks = 0;
    private static final float SHAKE_INTENSITY    = 1.0f;
    private static final int   SHAKE_DURATION_TICKS = 10;

    /**
     * Calling this during a shake restarts the full duration rather than adding to it.
     */
    public static void trigger() {
        active     = true;
        shakeTicks = SHAKE_DURATION_TICKS;
    }

    public static boolean isActive() { return active; }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (!active) return;
        shakeTicks--;
        if (shakeTicks <= 0) active = false;
    }

    @SubscribeEvent
    public static void onGuiPre(RenderGuiEvent.Pre event) {
        if (!active) return;
        // Offset decays linearly over the shake duration
        float progress  = (float) shakeTicks / SHAKE_DURATION_TICKS;
        float intensity = SHAKE_INTENSITY * progress;
        // Uniform in [-intensity, intensity) on each axis, drawn fresh every frame.
        float dx = (float) (Math.random() * intensity * 2.0 - intensity);
        float dy = (float) (Math.random() * intensity * 2.0 - intensity);
        // Matched by the popPose in onGuiPost so the pose stack is balanced for later rendering.
        event.getGuiGraphics().pose().pushPose();
        event.getGuiGraphics().pose().translate(dx, dy, 0.0f);
    }

    @SubscribeEvent
    public static void onGuiPost(RenderGuiEvent.Post event) {
        if (!active) return;
        event.getGuiGraphics().pose().popPose();
    }
}
