// Stand-in for Minecraft's Zombie (host).
package net.minecraft.world.entity.monster;

public class Zombie extends Monster {
}
