// Stand-in for Minecraft's ServerBossEvent (host).
package net.minecraft.server.level;

public class ServerBossEvent extends net.minecraft.world.BossEvent {
}
