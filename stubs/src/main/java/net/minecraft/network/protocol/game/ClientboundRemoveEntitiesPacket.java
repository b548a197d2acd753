// Stand-in for Minecraft's ClientboundRemoveEntitiesPacket (host).
package net.minecraft.network.protocol.game;

public class ClientboundRemoveEntitiesPacket {
}
