// Stand-in for Minecraft's Explosion (host).
package net.minecraft.world.level;

public class Explosion {
}
