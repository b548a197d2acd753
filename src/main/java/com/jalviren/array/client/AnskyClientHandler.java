/*
 * Turns the local player's camera toward a world point for a short time. Each refreshForceLook
 * call sets the target and arms a five-tick countdown; clientTick then rewrites yaw and pitch on
 * every call until the countdown runs out. Keeping the lock requires refreshing it before then,
 * and clearForceLook ends it at once.
 */
package com.jalviren.array.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class AnskyClientHandler {

    private static boolean forceLookActive = false;
    private static double forceLookX = 0;
    private static double forceLookY = 0;
    private static double forceLookZ = 0;
    private static int forceLookClearCountdown = 0;

    public static void refreshForceLook(double x, double y, double z) {
        forceLookActive = true;
        forceLookX = x;
        forceLookY = y;
        forceLookZ = z;
        // Five clientTick calls without a refresh end the lock.
        forceLookClearCountdown = 5;
    }

    public static void clientTick() {
        if (!forceLookActive) return;

        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) return;

        double dx = forceLookX - player.getX();
        double dy = forceLookY - player.getEyeY();
        double dz = forceLookZ - player.getZ();
        double hDist = Math.sqrt(dx * dx + dz * dz);

        // Minecraft yaw 0 faces +Z, while atan2(dz, dx) measures from +X, hence the -90. Example:
        // a target straight ahead on +Z gives dx=0, dz=1, atan2 = 90 degrees, yaw = 0.
        float yaw = (float) (Mth.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0f;
        // Pitch is negated because Minecraft pitch is positive when looking down; a target above
        // (dy > 0) gives a negative pitch.
        float pitch = (float) -(Mth.atan2(dy, hDist) * (180.0 / Math.PI));

        player.setYRot(yaw);
        player.setXRot(pitch);
        // The previous-tick rotations are overwritten as well, so frame interpolation does not
        // show a swing from the old view to the forced one.
        player.yRotO = yaw;
        player.xRotO = pitch;

        forceLookClearCountdown--;
        if (forceLookClearCountdown <= 0) {
            forceLookActive = false;
        }
    }

    public static void clearForceLook() {
        forceLookActive = false;
        forceLookClearCountdown = 0;
    }

    public static boolean isForceLookActive() {
        return forceLookActive;
    }
}
