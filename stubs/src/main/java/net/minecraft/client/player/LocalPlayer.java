// Stand-in for Minecraft's LocalPlayer (host).
package net.minecraft.client.player;

public class LocalPlayer extends net.minecraft.world.entity.player.Player {
}
