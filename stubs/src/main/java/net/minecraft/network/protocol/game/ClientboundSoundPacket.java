// Stand-in for Minecraft's ClientboundSoundPacket (host).
package net.minecraft.network.protocol.game;

public class ClientboundSoundPacket {
}
