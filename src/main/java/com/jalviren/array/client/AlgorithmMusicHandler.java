/*
 * Plays the "mathematical" track on the client while the local player is in the algorithm
 * dimension, and stops it on leaving. Each player tick compares the current dimension with the
 * previous tick's, held in wasInAlgorithm. Inside the dimension, the track starts if it is not
 * playing and restarts if the sound manager has dropped it. It also restarts after a fixed tick
 * count, which is how playback repeats. All state is static, so one song is tracked per client.
 */
package com.jalviren.array.client;

import com.jalviren.array.sound.ModSounds;
import com.jalviren.array.world.AlgorithmDimension;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "brokenarray", value = Dist.CLIENT)
public class AlgorithmMusicHandler {

    /**
     * At 20 ticks per second, 4460 ticks is 223 seconds; the song is replayed from the start once
     * this many ticks have been counted.
     */
    private static final int SONG_LENGTH_TICKS = 4460;

    private static SoundInstance currentInstance = null;
    private static boolean wasInAlgorithm = false;
    private static int tickTimer = 0;
    private static boolean songPlaying = false;

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();

        if (mc.player == null || mc.level == null) return;
        // The event fires for every player entity ticked on the client, so only the local player's
        // tick drives the music; otherwise other players would advance the timer too.
        if (event.getEntity() != mc.player) return;

        boolean inAlgorithm = mc.level.dimension().equals(AlgorithmDimension.ALGORITHM_DIM);

        if (!inAlgorithm) {
            // Sound is stopped only on the tick the player leaves, but the flags and timer are
            // reset on every tick outside, so re-entry begins with a fresh start.
            if (wasInAlgorithm) {
                stopMusic(mc);
            }
            wasInAlgorithm = false;
            songPlaying = false;
            tickTimer = 0;
            return;
        }

        wasInAlgorithm = true;

        if (!songPlaying) {
            startMusic(mc);
            return;
        }

        // If the sound manager no longer reports the instance as active, for example because it
        // finished early or was stopped elsewhere, playback starts again at once.
        if (currentInstance != null && !mc.getSoundManager().isActive(currentInstance)) {
            startMusic(mc);
            return;
        }

        tickTimer++;
        if (tickTimer >= SONG_LENGTH_TICKS) {
            startMusic(mc);
        }
    }

    private static void startMusic(Minecraft mc) {
        // Stopping first keeps at most one tracked copy playing, so a restart never overlaps the
        // old instance.
        stopMusic(mc);
        // Non-looping, no attenuation and relative to the listener at 0,0,0, so it is heard at
        // full volume wherever the player stands; looping is handled by the tick timer instead.
        currentInstance = new SimpleSoundInstance(
                ModSounds.MATHEMATICAL.get().getLocation(),
                SoundSource.RECORDS,
                1.0F,
                1.0F,
                RandomSource.create(),
                false,
                0,
                SoundInstance.Attenuation.NONE,
                0.0, 0.0, 0.0,
                true
        );
        mc.getSoundManager().play(currentInstance);
        songPlaying = true;
        tickTimer = 0;
    }

    private static void stopMusic(Minecraft mc) {
        if (currentInstance != null) {
            mc.getSoundManager().stop(currentInstance);
            currentInstance = null;
        }
        // Also stops every RECORDS sound with this location, catching copies the currentInstance
        // reference no longer tracks.
        mc.getSoundManager().stop(
                ResourceLocation.fromNamespaceAndPath("brokenarray", "mathematical"),
                SoundSource.RECORDS
        );
    }
}
