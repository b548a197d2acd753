// Stand-in for Minecraft's AbstractTickableSoundInstance (host).
package net.minecraft.client.resources.sounds;

public abstract class AbstractTickableSoundInstance extends AbstractSoundInstance {
}
