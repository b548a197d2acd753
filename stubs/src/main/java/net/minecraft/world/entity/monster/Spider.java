// Stand-in for Minecraft's Spider (host).
package net.minecraft.world.entity.monster;

public class Spider extends Monster {
}
