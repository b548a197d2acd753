// Stand-in for Minecraft's ClientGamePacketListener (host): the client's receiver of play packets.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ClientGamePacketListener extends PacketListener {
}
