// Stand-in for Minecraft's Blender (host).
package net.minecraft.world.level.levelgen.blending;

public class Blender {
}
