// Stand-in for Minecraft's SimpleSoundInstance (host).
package net.minecraft.client.resources.sounds;

public class SimpleSoundInstance extends AbstractSoundInstance {
}
