// Stand-in for Minecraft's AABB (host).
package net.minecraft.world.phys;

public class AABB {
}
