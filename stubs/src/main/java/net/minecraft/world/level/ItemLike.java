// Stand-in for Minecraft's ItemLike (host).
package net.minecraft.world.level;

public interface ItemLike {
}
