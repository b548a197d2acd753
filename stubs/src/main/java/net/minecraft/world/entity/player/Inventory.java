// Stand-in for Minecraft's Inventory (host).
package net.minecraft.world.entity.player;

public class Inventory {
}
