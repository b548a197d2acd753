// Stand-in for Minecraft's Packet (host): a vanilla packet addressed to a kind of listener.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
}
