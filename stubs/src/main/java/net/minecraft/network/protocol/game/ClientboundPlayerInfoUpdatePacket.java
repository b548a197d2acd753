// Stand-in for Minecraft's ClientboundPlayerInfoUpdatePacket (host).
package net.minecraft.network.protocol.game;

public class ClientboundPlayerInfoUpdatePacket {
}
