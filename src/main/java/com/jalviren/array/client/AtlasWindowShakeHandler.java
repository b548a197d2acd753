/*
 * While active and the config flag allows it, resizes and moves the real game window through GLFW
 * every 6 client ticks. Each step picks a preset size clamped to the primary monitor's work area.
 * setActive(true) records the window's position and size, and setActive(false), called directly or
 * by the 900-tick countdown, puts them back. The countdown runs only while the config flag is on.
 */
package com.jalviren.array.client;

import com.jalviren.array.Config;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "brokenarray", value = Dist.CLIENT)
public class AtlasWindowShakeHandler {

    private static boolean active = false;
    private static int tickTimer = 0;
    private static int autoStopTimer = 0;

    private static final int INTERVAL = 6;
    private static final int AUTO_STOP_TICKS = 900;

    private static final int[][] SHAPES = {
        {1024, 768}, {1280, 720}, {1200, 800},
        {1000, 1000}, {1400, 600}, {1100, 900},
        {1280, 1024}, {900, 1000}, {1366, 768},
        {1440, 900}
    };

    private static int origX = -1, origY = -1, origW = -1, origH = -1;

    public static void setActive(boolean value) {
        // Ignoring repeat calls keeps a second activation from overwriting the saved geometry with
        // an already-shaken one.
        if (value == active) return;
        active = value;
        Minecraft mc = Minecraft.getInstance();
        long handle = mc.getWindow().getWindow();
        if (value) {
            // Snapshot the real window geometry before we start tearing it apart.
            // Store it so we can put the window back exactly when shaking stops.
            int[] x = new int[1], y = new int[1], w = new int[1], h = new int[1];
            GLFW.glfwGetWindowPos(handle, x, y);
            GLFW.glfwGetWindowSize(handle, w, h);
            origX = x[0]; origY = y[0]; origW = w[0]; origH = h[0];
            autoStopTimer = AUTO_STOP_TICKS;
        } else {
            // Restore only if the snapshot actually succeeded
            if (origW > 0 && origH > 0) {
                GLFW.glfwSetWindowPos(handle, origX, origY);
                GLFW.glfwSetWindowSize(handle, origW, origH);
            }
            tickTimer = 0;
            autoStopTimer = 0;
        }
    }

    public static boolean isActive() { return active; }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (!active) return;
        // Set Config.ENABLE_SCREEN_SHAKING to false to disable this without touching anything else
        if (!Config.ENABLE_SCREEN_SHAKING.get()) return;

        autoStopTimer--;
        if (autoStopTimer <= 0) {
            setActive(false);
            return;
        }

        tickTimer++;
        if (tickTimer < INTERVAL) return;
        tickTimer = 0;

        Minecraft mc = Minecraft.getInstance();
        long handle = mc.getWindow().getWindow();
        long monitor = GLFW.glfwGetPrimaryMonitor();
        // These values of 1920×1080 are used when no primary monitor is reported.
        int screenW = 1920, screenH = 1080;
        if (monitor != 0) {
            int[] mw = new int[1], mh = new int[1];
            GLFW.glfwGetMonitorWorkarea(monitor, new int[1], new int[1], mw, mh);
            screenW = mw[0]; screenH = mh[0];
        }

        int[] shape = SHAPES[(int)(Math.random() * SHAPES.length)];
        // Example: a 1366×728 work area with the 1440×900 shape gives 1266×628. The centred offset
        // is 50 each way and the wobble is −49..49, so X and Y land in 20..99.
        int newW = Math.min(shape[0], screenW - 100);
        int newH = Math.min(shape[1], screenH - 100);
        // Nudge position a bit so it's not always perfectly centered
        int wobbleX = (int)((Math.random() - 0.5) * 100);
        int wobbleY = (int)((Math.random() - 0.5) * 100);
        int newX = Math.max(20, (screenW - newW) / 2 + wobbleX);
        int newY = Math.max(20, (screenH - newH) / 2 + wobbleY);

        GLFW.glfwSetWindowPos(handle, newX, newY);
        GLFW.glfwSetWindowSize(handle, newW, newH);
    }
}
