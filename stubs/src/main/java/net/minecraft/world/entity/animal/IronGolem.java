// Stand-in for Minecraft's IronGolem (host).
package net.minecraft.world.entity.animal;

public class IronGolem extends net.minecraft.world.entity.PathfinderMob {
}
