/*
 * Keeps the player from leaving the game view while suppression is on: an Escape press closes
 * whatever screen is open and grabs the mouse again. StellanHudRenderer turns suppression on for
 * the chase and off in its reset, and turning it off also closes any open screen.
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
@EventBusSubscriber(modid = "brokenarray", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public class StellanInputSuppressor {

    private static boolean suppressing = false;

    public static void setSuppressing(boolean suppress) {
        suppressing = suppress;
        if (!suppress) {
            // Close any screen left open once suppression ends
            Minecraft mc = Minecraft.getInstance();
            // getConnection is null outside a game session, so screens are only closed while
            // connected.
            if (mc.getConnection() != null) {
                if (mc.screen != null) {
                    mc.setScreen(null);
                }
            }
        }
    }

    @SubscribeEvent
    public static void onKeyInput(InputEvent.Key event) {
        if (!suppressing) return;
        if (event.getKey() == GLFW.GLFW_KEY_ESCAPE && event.getAction() == GLFW.GLFW_PRESS) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.screen != null) {
                mc.execute(() -> mc.setScreen(null));
            }
            // The mouse is re-grabbed even when no screen was open.
            mc.execute(() -> mc.mouseHandler.grabMouse());
        }
    }
}
