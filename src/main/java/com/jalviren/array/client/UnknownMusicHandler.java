/*
 * Plays a music track while the local player is in the brokenarray:unknown dimension. The tick
 * handler compares the current dimension with the previous tick's, starting the track on entry and
 * stopping it on exit. While the player is inside, it restarts the track 40 ticks before
 * MUSIC_LENGTH_TICKS, or as soon as the sound manager stops reporting it active. Logging out stops
 * the track and clears the tracking state.
 */
package com.jalviren.array.client;

import com.jalviren.array.sound.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "brokenarray", value = Dist.CLIENT)
public class UnknownMusicHandler {

    private static final int  MUSIC_LENGTH_TICKS = 2860;
    private static final int  RESEND_EARLY       = 40;

    private static SoundInstance currentMusic = null;
    private static boolean wasInUnknown      = false;
    private static int     musicTick         = 0;

    private static final ResourceLocation UNKNOWN_DIM =
            ResourceLocation.fromNamespaceAndPath("brokenarray", "unknown");

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        // Player tick events also fire for other players in the client world; only the local
        // player is tracked.
        if (event.getEntity() != mc.player) return;

        boolean inUnknown = mc.player.level().dimension()
                .location().equals(UNKNOWN_DIM);

        if (inUnknown && !wasInUnknown) {
            startMusic(mc);
        } else if (!inUnknown && wasInUnknown) {
            stopMusic(mc);
            musicTick = 0;
        } else if (inUnknown) {
            musicTick++;

            // Restart point: 2860 - 40 = 2820 ticks after the track started.
            int resendAt = MUSIC_LENGTH_TICKS - RESEND_EARLY;
            if (musicTick >= resendAt) {
                startMusic(mc);
                musicTick = 0;
            }

            // Restarts the track early if the sound system has dropped it.
            if (currentMusic != null && !mc.getSoundManager().isActive(currentMusic)) {
                startMusic(mc);
                musicTick = 0;
            }
        }

        wasInUnknown = inUnknown;
    }

    private static void startMusic(Minecraft mc) {
        stopMusic(mc);
        // Attenuation NONE with relative positioning at 0,0,0 keeps the volume independent of
        // where the player is; the RECORDS source puts it under that volume setting.
        currentMusic = new SimpleSoundInstance(
                ModSounds.SHATTERED_MEMORIES.get().getLocation(),
                SoundSource.RECORDS,
                0.5f, 1.0f,
                RandomSource.create(),
                false, 0,
                SoundInstance.Attenuation.NONE,
                0.0, 0.0, 0.0, true);
        mc.getSoundManager().play(currentMusic);
        musicTick = 0;
    }

    private static void stopMusic(Minecraft mc) {
        if (currentMusic != null) {
            mc.getSoundManager().stop(currentMusic);
            currentMusic = null;
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        stopMusic(Minecraft.getInstance());
        wasInUnknown = false;
        musicTick    = 0;
    }
}
