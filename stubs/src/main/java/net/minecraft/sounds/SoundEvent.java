// Stand-in for Minecraft's SoundEvent (host).
package net.minecraft.sounds;

public class SoundEvent {
}
