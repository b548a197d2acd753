// Stand-in for Minecraft's BlockHitResult (host).
package net.minecraft.world.phys;

public class BlockHitResult extends HitResult {
}
