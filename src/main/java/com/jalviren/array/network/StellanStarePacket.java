/*
 * Sends a stare progress value and a chasing flag to the client, which passes both to
 * StellanStareHelper.handleStare. The codec writes a float and then a one-byte boolean, five bytes
 * in all, and reads them back in that order.
 */
package com.jalviren.array.network;

import com.jalviren.array.client.StellanStareHelper;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record StellanStarePacket(float progress, boolean chasing) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<StellanStarePacket> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("brokenarray", "stellan_stare")
            );

    public static final StreamCodec<ByteBuf, StellanStarePacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.FLOAT, StellanStarePacket::progress,
                    ByteBufCodecs.BOOL,  StellanStarePacket::chasing,
                    StellanStarePacket::new
            );

    public CustomPacketPayload.Type<StellanStarePacket> type() { return TYPE; }

    /**
     * handle only schedules the helper call, so the helper runs after this method returns rather
     * than inside it.
     */
    public static void handle(StellanStarePacket packet, IPayloadContext context) {
        // Run on the client main thread
        context.enqueueWork(() ->
                StellanStareHelper.handleStare(packet.progress(), packet.chasing())
        );
    }
}
