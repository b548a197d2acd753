// Stand-in for Minecraft's ClientboundAnimatePacket (host).
package net.minecraft.network.protocol.game;

public class ClientboundAnimatePacket {
}
