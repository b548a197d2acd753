// Stand-in for NeoForge's PacketDistributor (host): sends payloads through the in-process NetworkRegistry.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    private static final double TRACKING_RANGE = 160.0;

    private PacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.sendToServer(payload);
        for (CustomPacketPayload p : payloads) NetworkRegistry.sendToServer(p);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.sendToClient(player, payload);
        for (CustomPacketPayload p : payloads) NetworkRegistry.sendToClient(player, p);
    }

    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        for (ServerPlayer player : level.players()) {
            // This stub uses a fixed 160-block radius, whereas NeoForge sends to players whose
            // tracker holds the entity, with ranges set per entity type.
            if (player != entity && player.distanceToSqr(entity) <= TRACKING_RANGE * TRACKING_RANGE) {
                sendToPlayer(player, payload, payloads);
            }
        }
    }
}
