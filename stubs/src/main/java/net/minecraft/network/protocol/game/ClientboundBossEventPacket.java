// Stand-in for Minecraft's ClientboundBossEventPacket (host): a boss bar shown to or taken from a player.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundBossEventPacket(Component name, boolean add) implements Packet<ClientGamePacketListener> {
}
