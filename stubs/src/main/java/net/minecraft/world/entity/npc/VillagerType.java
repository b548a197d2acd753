// Stand-in for Minecraft's VillagerType (host).
package net.minecraft.world.entity.npc;

public class VillagerType {
}
