// Stand-in for Minecraft's EvokerFangs (host).
package net.minecraft.world.entity.projectile;

public class EvokerFangs extends net.minecraft.world.entity.Entity {
}
