// Stand-in for Minecraft's ClientboundTeleportEntityPacket (host).
package net.minecraft.network.protocol.game;

public class ClientboundTeleportEntityPacket {
}
