// Stand-in for Minecraft's TickableSoundInstance (host): a sound the SoundManager ticks until it stops.
package net.minecraft.client.resources.sounds;

public interface TickableSoundInstance extends SoundInstance {
    boolean isStopped();

    void tick();
}
