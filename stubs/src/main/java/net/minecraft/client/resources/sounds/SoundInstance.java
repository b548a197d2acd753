// Stand-in for Minecraft's SoundInstance (host).
package net.minecraft.client.resources.sounds;

public interface SoundInstance {
}
