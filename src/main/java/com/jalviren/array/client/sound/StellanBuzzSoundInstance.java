/*
 * A client-only looping sound that follows one player's position with no distance attenuation, so
 * its loudness does not depend on where the listener is. Each tick, the volume moves 0.01 toward a
 * target set by setStareProgress. The sound stops itself when the player dies, or when the volume
 * has faded to about zero while the target is zero.
 */
package com.jalviren.array.client.sound;

import com.jalviren.array.sound.ModSounds;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class StellanBuzzSoundInstance extends AbstractTickableSoundInstance {

    private final Player player;
    /**
     * The target starts at 0, so unless setStareProgress raises it before the first tick, the
     * first tick takes the volume from 0.001 to 0 and stops the sound.
     */
    private float targetVolume = 0.0f;

    /**
     * Volume change per tick: fading from 0.001 up to a target of 1.0 takes about 100 ticks.
     */
    private static final float FADE_SPEED = 0.01f;

    public StellanBuzzSoundInstance(Player player) {
        super(ModSounds.STELLAN_BUZZ.get(), SoundSource.HOSTILE, SoundInstance.createUnseededRandom());
        this.player    = player;
        this.volume    = 0.001f;
        this.pitch     = 1.0f;
        this.looping   = true;
        this.delay     = 0;
        this.x         = player.getX();
        this.y         = player.getY();
        this.z         = player.getZ();
        // Position is still updated in tick, but with no attenuation, distance does not lower the
        // volume.
        this.attenuation = Attenuation.NONE;
    }

    @Override
    public void tick() {
        if (!player.isAlive()) {
            stop();
            return;
        }
        this.x = player.getX();
        this.y = player.getY();
        this.z = player.getZ();

        if (this.volume < targetVolume) {
            this.volume = Math.min(targetVolume, this.volume + FADE_SPEED);
        } else if (this.volume > targetVolume) {
            // The fade-down clamps at 0 rather than at the target, so a single step can land
            // slightly below a nonzero target and rise again on the next tick.
            this.volume = Math.max(0.0f, this.volume - FADE_SPEED);
        }

        // Stopping requires both a near-zero volume and a zero target, so a quiet sound that is
        // still fading in keeps playing.
        if (this.volume <= 0.001f && targetVolume <= 0.0f) {
            stop();
        }
    }

    public void setStareProgress(float progress) {
        if (progress <= 0.0f) {
            targetVolume = 0.0f;
        } else {
            // Any positive progress maps onto 0.05 to 1.0: a progress of 0.5 gives 0.525, and 1.0
            // gives 1.0. Values above 1 are not clamped.
            targetVolume = 0.05f + (progress * 0.95f);
        }
    }

    public boolean isDone() {
        return isStopped();
    }
}
