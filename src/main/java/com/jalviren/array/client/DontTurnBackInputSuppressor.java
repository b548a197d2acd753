/*
 * Holds the lock flag that DontTurnBackClientHandler switches. While the lock is on, it pulls the
 * camera back to first person from three places: an F5 press, any mouse button press, and every
 * client tick. The tick check also grabs the mouse again after correcting the camera, so a camera
 * change made any other way is undone by the next tick while a player exists.
 */
package com.jalviren.array.client;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;

import org.lwjgl.glfw.GLFW;

/**
 * Keeps the camera in first person during the Don't Turn Back sequence.
 * Reacts to F5 presses, mouse button presses and checks every client tick.
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "brokenarray", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public class DontTurnBackInputSuppressor {

    private static boolean suppressF5 = false;
    private static CameraType lastCameraType = CameraType.FIRST_PERSON;

    /**
     * Switching on corrects the camera at once rather than waiting for the next tick; switching
     * off leaves the camera as it is and only records it.
     */
    public static void setF5Suppressed(boolean suppressed) {
        suppressF5 = suppressed;
        Minecraft mc = Minecraft.getInstance();
        if (suppressed) {
            // Force first-person immediately and stay there
            if (mc.options.getCameraType() != CameraType.FIRST_PERSON) {
                mc.options.setCameraType(CameraType.FIRST_PERSON);
            }
            lastCameraType = CameraType.FIRST_PERSON;
        } else {
            // Record current camera type when the sequence ends
            lastCameraType = mc.options.getCameraType();
        }
    }

    public static boolean isF5Suppressed() {
        return suppressF5;
    }

    @SubscribeEvent
    public static void onKeyInput(InputEvent.Key event) {
        if (!suppressF5) return;
        // F5 = GLFW_KEY_F5 = 294
        if (event.getKey() == GLFW.GLFW_KEY_F5 && event.getAction() == GLFW.GLFW_PRESS) {
            Minecraft mc = Minecraft.getInstance();
            // The camera check is handed to mc.execute so it is applied on the client thread.
            mc.execute(() -> {
                if (mc.options.getCameraType() != CameraType.FIRST_PERSON) {
                    mc.options.setCameraType(CameraType.FIRST_PERSON);
                }
            });
        }
    }

    @SubscribeEvent
    public static void onMouseButton(InputEvent.MouseButton.Pre event) {
        // Every mouse button event while locked schedules a check; the event itself is not
        // cancelled.
        if (!suppressF5) return;
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> enforceFirstPerson(mc));
    }

    /**
     * Safety net tick — enforces first-person every tick during sequence.
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (!suppressF5) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        CameraType current = mc.options.getCameraType();
        if (current != CameraType.FIRST_PERSON) {
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            lastCameraType = CameraType.FIRST_PERSON;
            // Re-trap mouse if it got released
            if (mc.getConnection() != null) {
                // The mouse grab is attempted only while a connection exists, and only on ticks
                // where the camera actually had to be corrected.
                mc.execute(() -> mc.mouseHandler.grabMouse());
            }
        }
    }

    private static void enforceFirstPerson(Minecraft mc) {
        // The flag is checked again because the lock may have been switched off between mc.execute
        // scheduling this check and running it.
        if (!suppressF5) return;
        if (mc.options.getCameraType() != CameraType.FIRST_PERSON) {
            mc.options.setCameraType(CameraType.FIRST_PERSON);
        }
    }
}
