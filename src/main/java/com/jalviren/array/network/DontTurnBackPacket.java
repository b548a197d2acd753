/*
 * Carries one of three event phases from server to client. sendToClient wraps a phase in a packet
 * addressed to a single player, the codec puts the phase on the wire as an int, and handle passes
 * the decoded phase to DontTurnBackClientHandler as queued work.
 */
package com.jalviren.array.network;

import com.jalviren.array.client.DontTurnBackClientHandler;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server -> Client packet for the "Don't Turn Back" event.
 * Each packet carries a {@link Phase} that is passed to the client handler.
 */
public record DontTurnBackPacket(Phase phase) implements CustomPacketPayload {

    /**
     * The wire value is the ordinal, so reordering or inserting constants changes what each number
     * means on both sides; decoding an int outside 0 to 2 makes Phase.values()[i] throw
     * ArrayIndexOutOfBoundsException.
     */
    public enum Phase {
        START_FOOTSTEPS,
        START_SHADOW,
        END
    }

    public static final Type<DontTurnBackPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("brokenarray", "dont_turn_back"));

    // Phase is sent as its ordinal
    public static final StreamCodec<FriendlyByteBuf, DontTurnBackPacket> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.INT.map(i -> Phase.values()[i], Phase::ordinal), DontTurnBackPacket::phase,
                    DontTurnBackPacket::new
            );

    @Override
    public Type<DontTurnBackPacket> type() { return TYPE; }

    public static void sendToClient(ServerPlayer player, Phase phase) {
        PacketDistributor.sendToPlayer(player, new DontTurnBackPacket(phase));
    }

    /**
     * enqueueWork schedules the client handler call as a task through the payload context instead
     * of running it inside this method.
     */
    public static void handle(DontTurnBackPacket packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> DontTurnBackClientHandler.handle(packet.phase()));
    }
}
