// Stand-in for Minecraft's ItemInteractionResult (host).
package net.minecraft.world;

public enum ItemInteractionResult {
}
