// Stand-in for Minecraft's SoundEvents (host).
package net.minecraft.sounds;

public class SoundEvents {
}
