/*
 * Plays the ambient OBSOLETE_MUSIC track for the local player while they are in the Obsolete
 * dimension and no live ObsoleteEntity is within 512 blocks horizontally. Each post player tick
 * checks the dimension, then refreshes a cached Obsolete scan every OBSOLETE_CHECK_INTERVAL ticks.
 * It then starts, restarts or stops the track. The track restarts when the sound manager reports
 * it inactive or when tickTimer reaches SONG_LENGTH_TICKS, whichever comes first. Leaving the
 * dimension stops the music and resets the playback flags and timer.
 */
package com.jalviren.array.client;

import com.jalviren.array.entity.ObsoleteEntity;
import com.jalviren.array.sound.ModSounds;
import com.jalviren.array.world.ObsoleteDimension;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "brokenarray", value = Dist.CLIENT)
public class ObsoleteMusicHandler {

    /**
     * 2940 ticks is 147 seconds at 20 ticks per second; reaching it forces a restart even if the
     * sound is still active.
     */
    private static final int SONG_LENGTH_TICKS = 2940;
    private static SoundInstance currentInstance = null;
    /**
     * Lets the leave branch call stopMusic only on the first tick outside, not on every tick.
     */
    private static boolean wasInObsolete = false;
    private static int tickTimer = 0;
    private static boolean songPlaying = false;

    private static int obsoleteCheckTimer = 0;
    private static final int OBSOLETE_CHECK_INTERVAL = 20;
    private static boolean obsoleteAliveCached = false;

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        if (event.getEntity() != mc.player) return;

        boolean inObsolete = mc.level.dimension().equals(ObsoleteDimension.OBSOLETE_DIM);

        if (!inObsolete) {
            if (wasInObsolete) stopMusic(mc);
            wasInObsolete = false;
            songPlaying = false;
            tickTimer = 0;
            obsoleteAliveCached = false;
            return;
        }

        wasInObsolete = true;

        // Ambient music yields while an Obsolete is alive nearby
        obsoleteCheckTimer++;
        // With OBSOLETE_CHECK_INTERVAL 20 the scan runs on every 20th tick, and the cached result
        // is used in between.
        if (obsoleteCheckTimer >= OBSOLETE_CHECK_INTERVAL) {
            obsoleteCheckTimer = 0;
            obsoleteAliveCached = isObsoleteAlive(mc.level);
        }
        if (obsoleteAliveCached) {
            if (songPlaying) {
                stopMusic(mc);
                songPlaying = false;
                tickTimer = 0;
            }
            return;
        }

        // Reached on the first tick in the dimension, or the first tick after the cached scan
        // turns false.
        if (!songPlaying) {
            startMusic(mc);
            return;
        }

        // Restarts at once if the sound ended or was stopped before SONG_LENGTH_TICKS elapsed.
        if (currentInstance != null && !mc.getSoundManager().isActive(currentInstance)) {
            startMusic(mc);
            return;
        }

        // Restart the track once its length has elapsed
        tickTimer++;
        if (tickTimer >= SONG_LENGTH_TICKS) {
            startMusic(mc);
        }
    }

    private static boolean isObsoleteAlive(ClientLevel level) {
        if (mc().player == null) return false;
        // Reaches 512 blocks each way in X and Z over the full build height, so only horizontal
        // distance matters.
        AABB scanBox = new AABB(
                mc().player.getX() - 512, level.getMinBuildHeight(), mc().player.getZ() - 512,
                mc().player.getX() + 512, level.getMaxBuildHeight(), mc().player.getZ() + 512
        );
        List<ObsoleteEntity> obsoletes = level.getEntitiesOfClass(
                ObsoleteEntity.class, scanBox, e -> e.isAlive() && !e.isRemoved()
        );
        return !obsoletes.isEmpty();
    }

    /**
     * Gives isObsoleteAlive the client singleton, since it receives only the level.
     */
    private static Minecraft mc() {
        return Minecraft.getInstance();
    }

    private static void startMusic(Minecraft mc) {
        stopMusic(mc);
        currentInstance = SimpleSoundInstance.forUI(ModSounds.OBSOLETE_MUSIC.get(), 1.0f, 1.0f);
        mc.getSoundManager().play(currentInstance);
        songPlaying = true;
        // Resetting here makes the length count start again with each new play.
        tickTimer = 0;
    }

    private static void stopMusic(Minecraft mc) {
        if (currentInstance != null) {
            mc.getSoundManager().stop(currentInstance);
            currentInstance = null;
        }
        // Beyond currentInstance, this also stops any playing sound with id brokenarray:obsolete
        // in the RECORDS source.
        mc.getSoundManager().stop(
                ResourceLocation.fromNamespaceAndPath("brokenarray", "obsolete"),
                SoundSource.RECORDS
        );
    }
}
