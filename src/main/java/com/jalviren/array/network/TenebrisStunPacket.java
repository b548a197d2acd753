/*
 * Carries one on/off flag for the stun effect and applies it through
 * TenebrisStunHandler.setStunned on the client main thread. The codec writes the flag as a single
 * boolean.
 */
package com.jalviren.array.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record TenebrisStunPacket(boolean active) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<TenebrisStunPacket> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("brokenarray", "tenebris_stun"));

    public static final StreamCodec<ByteBuf, TenebrisStunPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, TenebrisStunPacket::active,
            TenebrisStunPacket::new
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(TenebrisStunPacket packet, IPayloadContext context) {
        // Deferring the call keeps the handler's state changes on the main thread rather than the
        // network thread.
        context.enqueueWork(() -> {
            TenebrisStunHandler.setStunned(packet.active());
        });
    }
}
