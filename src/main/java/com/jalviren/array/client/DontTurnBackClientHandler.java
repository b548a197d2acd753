/*
 * Carries out the client side of a sequence in phases from DontTurnBackPacket.Phase.
 * START_FOOTSTEPS locks the camera and plays footsteps, START_SHADOW starts a behind-you sound and
 * keeps its instance, and END stops that sound and unlocks the camera. The camera lock itself is
 * enforced in DontTurnBackInputSuppressor; this class only switches it and plays sounds.
 */
package com.jalviren.array.client;

import com.jalviren.array.network.DontTurnBackPacket;
import com.jalviren.array.sound.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class DontTurnBackClientHandler {

    private static SoundInstance activeSoundInstance = null;
    private static boolean f5Suppressed = false;

    public static void handle(DontTurnBackPacket.Phase phase) {
        Minecraft mc = Minecraft.getInstance();
        // A phase that arrives with no local player is ignored entirely, END included.
        if (mc.player == null) return;

        switch (phase) {
            case START_FOOTSTEPS -> {
                suppressF5(mc, true);
                playSound(mc, ModSounds.FOOTSTEPS_APPROACH.get(), 1.0f, 1.0f);
            }
            case START_SHADOW -> {
                // Non-looping, with no distance attenuation, so it plays at full volume; the
                // instance is kept so END can stop this exact sound.
                activeSoundInstance = new SimpleSoundInstance(
                        ModSounds.BEHIND_YOU.get().getLocation(),
                        SoundSource.HOSTILE,
                        1.0f, 1.0f,
                        RandomSource.create(),
                        false, 0,
                        SoundInstance.Attenuation.NONE,
                        mc.player.getX(), mc.player.getY(), mc.player.getZ(),
                        true
                );
                mc.getSoundManager().play(activeSoundInstance);
            }
            case END -> {
                if (activeSoundInstance != null) {
                    mc.getSoundManager().stop(activeSoundInstance);
                    activeSoundInstance = null;
                }
                // Also stopping by sound location on the hostile source catches a behind-you sound
                // this field no longer points at, such as one from an earlier START_SHADOW that a
                // later one overwrote.
                mc.getSoundManager().stop(ModSounds.BEHIND_YOU.get().getLocation(), SoundSource.HOSTILE);
                suppressF5(mc, false);
            }
            default -> {
            }
        }
    }

    private static void suppressF5(Minecraft mc, boolean suppress) {
        DontTurnBackInputSuppressor.setF5Suppressed(suppress);
    }

    public static boolean isF5Suppressed() {
        return DontTurnBackInputSuppressor.isF5Suppressed();
    }

    /**
     * Uses the same settings as the START_SHADOW sound, but nothing keeps this instance, so it
     * plays until it ends by itself.
     */
    private static void playSound(Minecraft mc, SoundEvent event, float volume, float pitch) {
        SimpleSoundInstance instance = new SimpleSoundInstance(
                event.getLocation(),
                SoundSource.HOSTILE,
                volume, pitch,
                RandomSource.create(),
                false, 0,
                SoundInstance.Attenuation.NONE,
                mc.player.getX(), mc.player.getY(), mc.player.getZ(),
                true
        );
        mc.getSoundManager().play(instance);
    }
}
