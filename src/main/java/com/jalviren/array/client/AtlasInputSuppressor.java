/*
 * While the flag is on, an Escape press closes any open screen and re-grabs the mouse, with both
 * steps queued through execute to run on the client thread. AtlasHudShakeHandler switches the flag
 * on and off together with its own active state. Turning the flag off also closes any open screen,
 * but only while a connection exists.
 */
package com.jalviren.array.client;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.InputEvent;

import org.lwjgl.glfw.GLFW;

@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "brokenarray", value = Dist.CLIENT,
                    bus = EventBusSubscriber.Bus.GAME)
public class AtlasInputSuppressor {

    private static boolean suppressInput = false;

    public static void setSuppressing(boolean suppressing) {
        suppressInput = suppressing;
        // When suppression ends, close any open screen while still connected
        if (!suppressing) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.getConnection() != null && mc.screen != null) {
                mc.setScreen(null);
            }
        }
    }

    public static boolean isSuppressing() { return suppressInput; }

    @SubscribeEvent
    public static void onKeyInput(InputEvent.Key event) {
        if (!suppressInput) return;
        if (event.getKey() == GLFW.GLFW_KEY_ESCAPE && event.getAction() == GLFW.GLFW_PRESS) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.screen != null) {
                mc.execute(() -> mc.setScreen(null));
            }
            // The mouse is re-grabbed on every Escape press, even when no screen was open.
            mc.execute(() -> mc.mouseHandler.grabMouse());
        }
    }
}
