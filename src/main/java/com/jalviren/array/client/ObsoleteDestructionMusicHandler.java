/*
 * Plays the OBSOLETE_DESTRUCTION track for the local player while they are in the Obsolete
 * dimension and a live ObsoleteEntity is within 1024 blocks horizontally. On each post player tick
 * it rescans for such entities every CHECK_INTERVAL ticks and caches the answer in
 * obsoleteAliveCached. It stops the track when the player leaves the dimension or the cache turns
 * false. While the cache is true it starts the track if nothing is playing and restarts it when
 * the sound manager reports it inactive, so the track loops.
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
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "brokenarray", value = Dist.CLIENT)
public class ObsoleteDestructionMusicHandler {

    /**
     * The one sound this class plays; stopMusic stops it and sets it back to null.
     */
    private static SoundInstance currentInstance = null;
    private static boolean songPlaying = false;
    private static int checkTimer = 0;
    private static final int CHECK_INTERVAL = 20;
    private static boolean obsoleteAliveCached = false;

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        // Tick events fire for every player the client ticks; only the local player drives the
        // music.
        if (event.getEntity() != mc.player) return;

        boolean inObsoleteDim = mc.level.dimension().equals(ObsoleteDimension.OBSOLETE_DIM);

        if (!inObsoleteDim) {
            if (songPlaying) {
                stopMusic(mc);
                songPlaying = false;
            }
            // Cleared so that on a return to the dimension, nothing plays until the next scan
            // finds an Obsolete.
            obsoleteAliveCached = false;
            return;
        }

        // With CHECK_INTERVAL 20 the scan runs on every 20th tick, and the cached result is used
        // in between.
        if (++checkTimer >= CHECK_INTERVAL) {
            checkTimer = 0;
            obsoleteAliveCached = isObsoleteAliveInDimension(mc);
        }

        // This track only plays while an Obsolete is alive nearby
        if (!obsoleteAliveCached) {
            if (songPlaying) {
                stopMusic(mc);
                songPlaying = false;
            }
            return;
        }

        // isActive turns false once the track ends, so this restart makes the music loop.
        if (songPlaying && currentInstance != null) {
            boolean stillPlaying = mc.getSoundManager().isActive(currentInstance);
            if (!stillPlaying) {
                startMusic(mc);
            }
        } else {
            // Covers the first tick an Obsolete is seen, when nothing is playing yet.
            startMusic(mc);
        }
    }

    private static boolean isObsoleteAliveInDimension(Minecraft mc) {
        ClientLevel level = mc.level;
        if (level == null || mc.player == null) return false;

        // Reaches 1024 blocks each way in X and Z over the full build height, so only horizontal
        // distance matters.
        AABB scanBox = new AABB(
                mc.player.getX() - 1024, level.getMinBuildHeight(), mc.player.getZ() - 1024,
                mc.player.getX() + 1024, level.getMaxBuildHeight(), mc.player.getZ() + 1024
        );

        List<ObsoleteEntity> obsoletes = level.getEntitiesOfClass(
                ObsoleteEntity.class, scanBox,
                e -> e.isAlive() && !e.isRemoved()
        );

        return !obsoletes.isEmpty();
    }

    private static void startMusic(Minecraft mc) {
        // Stopping first keeps two copies from overlapping on a restart.
        stopMusic(mc);
        // forUI gives a non-positional sound, heard the same wherever the player stands.
        currentInstance = SimpleSoundInstance.forUI(ModSounds.OBSOLETE_DESTRUCTION.get(), 1.0f, 1.0f);
        mc.getSoundManager().play(currentInstance);
        songPlaying = true;
    }

    private static void stopMusic(Minecraft mc) {
        if (currentInstance != null) {
            mc.getSoundManager().stop(currentInstance);
            currentInstance = null;
        }
    }
}
