// Stand-in for Minecraft's ServerPlayer (host).
package net.minecraft.server.level;

public class ServerPlayer extends net.minecraft.world.entity.player.Player {
}
