// Stand-in for Minecraft's Creeper (host).
package net.minecraft.world.entity.monster;

public class Creeper extends Monster {
}
