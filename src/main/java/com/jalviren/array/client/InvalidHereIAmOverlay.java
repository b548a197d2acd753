package com.jalviren.array.client;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The blackout of Invalid's "here I am" lockdown. InvalidHereIAmFlashPacket turns it on when the
 * Invalid locks the player and off when it kills or gives up; while on, the layer covers the
 * whole screen in opaque black.
 */
@OnlyIn(Dist.CLIENT)
public class InvalidHereIAmOverlay {

    private static boolean active = false;

    public static void startFlash() {
        active = true;
    }

    public static void stopFlash() {
        active = false;
    }

    public static void renderLayer(GuiGraphics graphics, DeltaTracker deltaTracker) {
        if (!active) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;

        int w = mc.getWindow().getGuiScaledWidth();
        int h = mc.getWindow().getGuiScaledHeight();
        graphics.fill(0, 0, w, h, 0xFF000000);
    }
}
