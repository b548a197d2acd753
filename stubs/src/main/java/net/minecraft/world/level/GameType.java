// Stand-in for Minecraft's GameType (host).
package net.minecraft.world.level;

public enum GameType {
}
