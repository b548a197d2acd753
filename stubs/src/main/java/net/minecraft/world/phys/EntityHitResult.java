// Stand-in for Minecraft's EntityHitResult (host).
package net.minecraft.world.phys;

public class EntityHitResult extends HitResult {
}
