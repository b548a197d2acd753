// Stand-in for Minecraft's AbstractTickableSoundInstance (host): a sound that ticks and can stop itself.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractTickableSoundInstance extends AbstractSoundInstance implements TickableSoundInstance {
    private boolean stopped;

    protected AbstractTickableSoundInstance(SoundEvent soundEvent, SoundSource source, RandomSource random) {
        super(soundEvent, source, random);
    }

    @Override
    public boolean isStopped() {
        return stopped;
    }

    protected void stop() {
        this.stopped = true;
        this.looping = false;
    }
}
