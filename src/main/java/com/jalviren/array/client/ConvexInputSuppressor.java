/*
 * Holds a flag that ConvexHudRenderer switches on for the length of a run. While the flag is on,
 * every Escape press closes any open screen and grabs the mouse again, and switching it off closes
 * a screen left open.
 */
package com.jalviren.array.client;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.InputEvent;

import org.lwjgl.glfw.GLFW;

/**
 * While the Convex minigame is active, ESC closes any open screen and
 * re-grabs the mouse instead of leaving the game paused.
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "brokenarray", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public class ConvexInputSuppressor {

    private static boolean suppressInput = false;

    public static void setSuppressing(boolean suppressing) {
        suppressInput = suppressing;
        if (!suppressing) {
            Minecraft mc = Minecraft.getInstance();
            // The screen is closed on release only while connected, so a menu open with no
            // connection is left alone.
            if (mc.getConnection() != null && mc.screen != null) {
                mc.setScreen(null);
            }
        }
    }

    @SubscribeEvent
    public static void onKeyInput(InputEvent.Key event) {
        if (!suppressInput) return;
        // 256 = ESC, action 1 = press
        if (event.getKey() == GLFW.GLFW_KEY_ESCAPE && event.getAction() == GLFW.GLFW_PRESS) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.screen != null) {
                // Both actions go through mc.execute, with the screen close submitted before the
                // mouse grab, so they run on the client thread in that order.
                mc.execute(() -> mc.setScreen(null));
            }
            mc.execute(() -> mc.mouseHandler.grabMouse());
        }
    }
}
