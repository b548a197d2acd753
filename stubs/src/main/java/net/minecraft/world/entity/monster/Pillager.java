// Stand-in for Minecraft's Pillager (host).
package net.minecraft.world.entity.monster;

public class Pillager extends Monster {
}
