// Stand-in for Minecraft's MapColor (host).
package net.minecraft.world.level.material;

public class MapColor {
}
