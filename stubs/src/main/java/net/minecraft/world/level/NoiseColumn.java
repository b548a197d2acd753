// Stand-in for Minecraft's NoiseColumn (host).
package net.minecraft.world.level;

public class NoiseColumn {
}
