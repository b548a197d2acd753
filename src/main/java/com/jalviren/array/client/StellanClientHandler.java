/*
 * Client-side state for the stare buzz sound and a short forced camera turn. onStarePacket creates
 * or updates one buzz sound instance and feeds it the stare progress. It drops that instance when
 * progress falls to zero or the stare triggers. startForceLook stores a target point and a tick
 * budget, and each call to tick turns the local player toward that point until the budget runs
 * out.
 */
package com.jalviren.array.client;

import com.jalviren.array.client.sound.StellanBuzzSoundInstance;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

public class StellanClientHandler {

    private static StellanBuzzSoundInstance activeBuzz = null;
    private static final int FORCE_LOOK_DURATION = 10;
    private static boolean forceLookActive = false;
    private static double forceLookX = 0, forceLookY = 0, forceLookZ = 0;
    private static int forceLookTicks = 0;

    public static void onStarePacket(float progress, boolean triggered) {
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;

        if (player == null) return;

        if (triggered) {
            stopBuzz();
            return;
        }

        if (progress <= 0) {
            if (activeBuzz != null) {
                activeBuzz.setStareProgress(0f);
                activeBuzz = null;
            }
            return;
        }

        // A new instance is made when none is held or the held one has stopped, so a stare that
        // resumes after the sound ended gets a fresh sound.
        if (activeBuzz == null || activeBuzz.isStopped()) {
            activeBuzz = new StellanBuzzSoundInstance(player);
            mc.getSoundManager().play(activeBuzz);
        }

        activeBuzz.setStareProgress(progress);
    }

    public static void stopBuzz() {
        if (activeBuzz != null) {
            activeBuzz.setStareProgress(0f);
            activeBuzz = null;
        }
    }

    public static void startForceLook(double x, double y, double z) {
        forceLookActive = true;
        forceLookX = x;
        forceLookY = y;
        forceLookZ = z;
        forceLookTicks = FORCE_LOOK_DURATION;
    }

    public static void stopForceLook() {
        forceLookActive = false;
        forceLookTicks = 0;
    }

    public static void tick() {
        if (!forceLookActive) return;

        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) {
            forceLookActive = false;
            return;
        }

        double dx = forceLookX - player.getX();
        double dy = forceLookY - player.getEyeY();
        double dz = forceLookZ - player.getZ();
        double horizontalDist = Math.sqrt(dx * dx + dz * dz);

        // Yaw 0 faces +Z here: a target straight along +Z gives atan2(1, 0) = 90°, and minus 90
        // leaves 0.
        float yaw = (float)(Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        // Pitch is negative when looking up; a target 1 block above eye level at 1 block
        // horizontal distance gives -45.
        float pitch = (float)(-Math.toDegrees(Math.atan2(dy, horizontalDist)));

        player.setYRot(yaw);
        player.setXRot(Mth.clamp(pitch, -90f, 90f));
        // Setting the previous-tick rotations as well keeps rendering from interpolating from the
        // old view, so the turn snaps at once.
        player.yRotO = yaw;
        player.xRotO = pitch;

        // With FORCE_LOOK_DURATION at 10, the view is held on the target for 10 calls of tick.
        forceLookTicks--;
        if (forceLookTicks <= 0) {
            forceLookActive = false;
        }
    }

    public static boolean isForceLookActive() {
        return forceLookActive;
    }
}
