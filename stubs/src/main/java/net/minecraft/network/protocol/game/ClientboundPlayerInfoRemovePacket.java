// Stand-in for Minecraft's ClientboundPlayerInfoRemovePacket (host).
package net.minecraft.network.protocol.game;

public class ClientboundPlayerInfoRemovePacket {
}
