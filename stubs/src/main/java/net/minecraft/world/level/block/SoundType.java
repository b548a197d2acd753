// Stand-in for Minecraft's SoundType (host).
package net.minecraft.world.level.block;

public class SoundType {
}
