// Stand-in for Minecraft's Villager (host).
package net.minecraft.world.entity.npc;

public class Villager extends net.minecraft.world.entity.AgeableMob {
}
