// Stand-in for Minecraft's ServerGamePacketListenerImpl (host): a player's connection, recording the packets sent to it and the kick reason.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    private final MinecraftServer server;
    public ServerPlayer player;
    private final List<Packet<?>> sentPackets = new ArrayList<>();
    @Nullable
    private Component disconnectReason;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
        player.connection = this;
    }

    /**
     * Packets are only added to the list here, not encoded or sent to a client as in the game.
     */
    public void send(Packet<?> packet) {
        sentPackets.add(packet);
    }

    public void disconnect(Component reason) {
        if (disconnectReason != null) return;
        disconnectReason = reason;
        player.disconnect();
    }

    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.absMoveTo(x, y, z, yRot, xRot);
    }

    public List<Packet<?>> getSentPackets() {
        return sentPackets;
    }

    @Nullable
    public Component getDisconnectReason() {
        return disconnectReason;
    }
}
