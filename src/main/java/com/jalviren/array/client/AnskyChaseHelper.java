/*
 * Runs the client side of a chase: handleJumpscare starts the HUD flash sequence and plays the
 * chase sound without positional falloff on the hostile channel. Any earlier instance is stopped
 * first, so one tracked chase sound at most is playing.
 */
package com.jalviren.array.client;

import com.jalviren.array.sound.ModSounds;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class AnskyChaseHelper {

    /**
     * Null whenever no chase sound is tracked; stopChaseSound then does nothing.
     */
    @Nullable
    private static SoundInstance chaseSoundInstance = null;

    /**
     * The HUD trigger ignores calls while a chase is already running, but the sound here is
     * replaced on every call, so repeated calls restart the sound from the beginning.
     */
    public static void handleJumpscare() {
        Minecraft mc = Minecraft.getInstance();

        // Start HUD image flashing effect
        AnskyHudRenderer.triggerJumpscare();

        // Stop any playing chase sound first
        stopChaseSound();

        // Create and play the chase sound
        chaseSoundInstance = new SimpleSoundInstance(
                ModSounds.ANSKY_CHASE.get().getLocation(),
                SoundSource.HOSTILE,
                1.0F,
                1.0F,
                RandomSource.create(),
                false,
                0,
                SoundInstance.Attenuation.NONE,
                0.0, 0.0, 0.0,
                true
        );
        // Non-looping and listener-relative, so it plays once at full volume regardless of where
        // the player stands.
        mc.getSoundManager().play(chaseSoundInstance);
    }

    public static void stopChaseSound() {
        if (chaseSoundInstance != null) {
            Minecraft mc = Minecraft.getInstance();
            mc.getSoundManager().stop(chaseSoundInstance);
            chaseSoundInstance = null;
        }
    }
}
