// Stand-in for Minecraft's GameRules (host).
package net.minecraft.world.level;

public class GameRules {
}
