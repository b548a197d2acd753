/*
 * Client-side effects for random events: a SmileyScreen, a fake explosion sound, a line of fake
 * footsteps closing in on the player, and a forced camera rotation. Each method reads the
 * Minecraft singleton and returns early when the player or level it needs is missing. The
 * footsteps run on a daemon thread that sleeps between steps and hands each sound to the client
 * thread through mc.execute.
 */
package com.jalviren.array.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class RandomEventClientHandler {

    public static void showForceNightScreen() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return;
        mc.setScreen(new SmileyScreen());
    }

    public static void playFakeExplosion() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;

        // Relative, with zero offset and no attenuation, so the bang plays at full volume as if at
        // the listener; pitch ranges from 0.8 to 1.2.
        SimpleSoundInstance sound = new SimpleSoundInstance(
                SoundEvents.GENERIC_EXPLODE.value().getLocation(),
                SoundSource.BLOCKS,
                1.0f,
                0.8f + mc.level.getRandom().nextFloat() * 0.4f,
                RandomSource.create(),
                false,
                0,
                SoundInstance.Attenuation.NONE,
                0, 0, 0,
                true
        );

        mc.getSoundManager().play(sound);
        System.out.println("[BrokenArray] Fake explosion played");
    }

    public static void playFakeFootsteps() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;

        // Steps approach from in front of the player, one every 400 ms
        Thread footstepThread = new Thread(() -> {
            for (int i = 0; i < 8; i++) {
                final int stepIndex = i;
                try {
                    // Sleeps before each step, so the first sound comes after 400 ms and the
                    // eighth after 3.2 s.
                    Thread.sleep(400);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and ends the sequence early.
                    Thread.currentThread().interrupt();
                    return;
                }

                // Position and yaw are read when each step plays, so the steps follow a moving or
                // turning player.
                mc.execute(() -> {
                    if (mc.player == null || mc.level == null) return;

                    float yaw = mc.player.getYRot();
                    double rad = Math.toRadians(yaw);

                    // Shrinks by 0.8 per step, from 8.0 down to 2.4 on the eighth, so the 1.5
                    // floor is never reached with 8 steps.
                    double dist = 8.0 - stepIndex * 0.8;
                    dist = Math.max(1.5, dist);

                    // The offset (sin yaw, -cos yaw) points opposite Minecraft's look direction
                    // for that yaw; yaw 90 places the step toward +X.
                    double bx = mc.player.getX() + Math.sin(rad) * dist;
                    double bz = mc.player.getZ() - Math.cos(rad) * dist;
                    double by = mc.player.getY();

                    // LINEAR attenuation at a real position, unlike the explosion, so each step is
                    // quieter the farther away it is.
                    SimpleSoundInstance step = new SimpleSoundInstance(
                            ResourceLocation.withDefaultNamespace("block.grass.step"),
                            SoundSource.PLAYERS,
                            1.2f,
                            0.8f + mc.level.getRandom().nextFloat() * 0.2f,
                            RandomSource.create(),
                            false,
                            0,
                            SoundInstance.Attenuation.LINEAR,
                            bx, by, bz,
                            false
                    );

                    mc.getSoundManager().play(step);
                });
            }
        });
        // A daemon thread does not keep the JVM alive if the game exits mid-sequence.
        footstepThread.setDaemon(true);
        footstepThread.start();
    }

    public static void forceLookRandom(float yaw, float pitch) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        mc.player.setYRot(yaw);
        mc.player.setXRot(pitch);

        // Setting the previous-tick angles as well keeps the renderer from blending from the old
        // view, so the camera snaps at once.
        mc.player.yRotO = yaw;
        mc.player.xRotO = pitch;

        System.out.println("[BrokenArray] Force look \u2192 yaw=" + yaw + " pitch=" + pitch);
    }
}
