// Stand-in for Minecraft's Drowned (host).
package net.minecraft.world.entity.monster;

public class Drowned extends Zombie {
}
