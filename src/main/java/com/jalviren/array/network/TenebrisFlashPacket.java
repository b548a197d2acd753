/*
 * Carries one on/off flag to the client, where it is applied to TenebrisFlashHandler on the main
 * thread. The codec writes the flag as a single boolean.
 */
package com.jalviren.array.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record TenebrisFlashPacket(boolean active) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<TenebrisFlashPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("brokenarray", "tenebris_flash"));

    public static final StreamCodec<ByteBuf, TenebrisFlashPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.BOOL, TenebrisFlashPacket::active,
                    TenebrisFlashPacket::new
            );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(TenebrisFlashPacket packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // False also clears the handler's frame timer, visibility and draw position, so the
            // next activation starts from a clean state.
            TenebrisFlashHandler.setFlashing(packet.active());
        });
    }
}
