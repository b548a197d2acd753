// Stand-in for Minecraft's SoundManager (host): records the sounds played and keeps the active ones until stopped.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

public class SoundManager {
    private final List<SoundInstance> active = new ArrayList<>();
    private final List<SoundInstance> played = new ArrayList<>();

    /**
     * Only records the sound and produces no audio; Minecraft hands it to its sound engine for
     * playback.
     */
    public void play(SoundInstance sound) {
        played.add(sound);
        if (sound instanceof TickableSoundInstance tickable && tickable.isStopped()) return;
        active.add(sound);
    }

    public void stop(SoundInstance sound) {
        active.remove(sound);
    }

    public void stop(@Nullable ResourceLocation location, @Nullable SoundSource source) {
        active.removeIf(s -> (location == null || location.equals(s.getLocation())) && (source == null || source == s.getSource()));
    }

    public void stop() {
        active.clear();
    }

    public boolean isActive(SoundInstance sound) {
        return active.contains(sound);
    }

    public void tick(boolean isGamePaused) {
        if (isGamePaused) return;
        for (SoundInstance sound : new ArrayList<>(active)) {
            if (sound instanceof TickableSoundInstance tickable) {
                tickable.tick();
                if (tickable.isStopped()) active.remove(sound);
            }
        }
    }

    public List<SoundInstance> getActiveSounds() {
        return active;
    }

    public List<SoundInstance> getPlayedSounds() {
        return played;
    }

    public void clearPlayedSounds() {
        played.clear();
    }
}
