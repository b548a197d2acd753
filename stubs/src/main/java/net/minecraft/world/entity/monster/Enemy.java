// Stand-in for Minecraft's Enemy (host).
package net.minecraft.world.entity.monster;

public interface Enemy {
}
