package com.jalviren.array.client;

import com.jalviren.array.sound.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Plays the fortification music on repeat whenever the player
 * is inside the fortification dimension.
 * <p>
 * Stops the song when leaving the dimension.
 * Restarts it if a loop ends while still inside the dimension.
 * <p>
 * Client-side only.
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "brokenarray", value = Dist.CLIENT)
public class FortificationMusicHandler {

    private static final ResourceKey<Level> FORTIFICATION =
            ResourceKey.create(Registries.DIMENSION,
                    ResourceLocation.fromNamespaceAndPath("brokenarray", "fortification"));

    /**
     * Length of the song in ticks; the song is restarted once this many
     * ticks have passed since it started.
     */
    private static final int SONG_LENGTH_TICKS = 8300;

    private static SoundInstance currentInstance = null;
    private static boolean wasInFort = false;
    private static int tickTimer = 0;
    private static boolean songPlaying = false;

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // PlayerTickEvent fires for every player on both sides. Keeping only the client's
        // LocalPlayer makes the timer advance once per game tick.
        if (!event.getEntity().level().isClientSide()) return;
        if (!(event.getEntity() instanceof LocalPlayer)) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;

        boolean inFort = mc.level.dimension().equals(FORTIFICATION);

        // Music is stopped only on the tick the player leaves. The state is reset so re-entering
        // starts the song fresh.
        if (!inFort) {
            if (wasInFort) stopMusic(mc);
            wasInFort = false;
            songPlaying = false;
            tickTimer = 0;
            return;
        }

        wasInFort = true;

        if (!songPlaying) {
            startMusic(mc);
            return;
        }

        // If the sound instance is no longer active, restart it
        if (currentInstance != null && !mc.getSoundManager().isActive(currentInstance)) {
            startMusic(mc);
            return;
        }

        // 8300 ticks is 415 seconds at 20 ticks per second. The song restarts then, even if it is
        // still playing.
        tickTimer++;
        if (tickTimer >= SONG_LENGTH_TICKS) {
            // Song naturally ended — start it again
            startMusic(mc);
        }
    }

    private static void startMusic(Minecraft mc) {
        // Stopping first means two copies never play at once.
        stopMusic(mc);
        if (mc.player == null) return;

        // RECORDS ties the volume to the jukebox slider. NONE attenuation makes the origin
        // position irrelevant.
        currentInstance = new SimpleSoundInstance(
                ModSounds.FORTIFICATION_ABANDONED.get().getLocation(),
                SoundSource.RECORDS,
                1.0f, 1.0f,
                mc.player.getRandom(),
                false, 0,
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
        // Also stop by location in case the instance reference was lost
        mc.getSoundManager().stop(
                ResourceLocation.fromNamespaceAndPath("brokenarray", "abandoned"),
                SoundSource.RECORDS
        );
    }
}
