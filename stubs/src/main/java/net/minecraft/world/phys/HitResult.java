// Stand-in for Minecraft's HitResult (host).
package net.minecraft.world.phys;

public abstract class HitResult {
}
