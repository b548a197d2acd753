// Stand-in for Minecraft's ClientboundStopSoundPacket (host).
package net.minecraft.network.protocol.game;

public class ClientboundStopSoundPacket {
}
