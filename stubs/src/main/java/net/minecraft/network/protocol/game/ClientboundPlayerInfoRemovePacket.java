// Stand-in for Minecraft's ClientboundPlayerInfoRemovePacket (host): holds the profile ids to drop from the tab list.
package net.minecraft.network.protocol.game;

import java.util.List;
import java.util.UUID;
import net.minecraft.network.protocol.Packet;

public record ClientboundPlayerInfoRemovePacket(List<UUID> profileIds) implements Packet<ClientGamePacketListener> {
}
