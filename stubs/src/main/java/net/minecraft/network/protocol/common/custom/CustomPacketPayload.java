// Stand-in for Minecraft's CustomPacketPayload (host).
package net.minecraft.network.protocol.common.custom;

public interface CustomPacketPayload {
}
