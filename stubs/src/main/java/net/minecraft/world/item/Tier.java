// Stand-in for Minecraft's Tier (host).
package net.minecraft.world.item;

public interface Tier {
}
