// Stand-in for Minecraft's Tiers (host).
package net.minecraft.world.item;

public enum Tiers implements Tier {
}
