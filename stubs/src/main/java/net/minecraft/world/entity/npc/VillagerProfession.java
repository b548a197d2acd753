// Stand-in for Minecraft's VillagerProfession (host).
package net.minecraft.world.entity.npc;

public class VillagerProfession {
}
