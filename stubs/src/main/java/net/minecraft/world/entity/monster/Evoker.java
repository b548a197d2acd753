// Stand-in for Minecraft's Evoker (host).
package net.minecraft.world.entity.monster;

public class Evoker extends Monster {
}
