// Stand-in for Minecraft's AbstractSoundInstance (host).
package net.minecraft.client.resources.sounds;

public abstract class AbstractSoundInstance implements SoundInstance {
}
