// Stand-in for Minecraft's Vec3 (host).
package net.minecraft.world.phys;

public class Vec3 {
}
