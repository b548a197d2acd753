/*
 * Carries a world position from the server and hands it to StellanClientHandler.startForceLook on
 * the client main thread. The codec writes x, y and z as three doubles, 24 bytes in all, and reads
 * them back in the same order into the record constructor.
 */
package com.jalviren.array.network;

import com.jalviren.array.client.StellanClientHandler;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record StellanForceLookPacket(double x, double y, double z)
        implements CustomPacketPayload {

    public static final Type<StellanForceLookPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("brokenarray", "stellan_force_look"));

    /**
     * The accessor pairs set the write order, and the constructor receives the decoded values in
     * that same order, so the x, y, z sequence here must match the record's component order.
     */
    public static final StreamCodec<ByteBuf, StellanForceLookPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.DOUBLE, StellanForceLookPacket::x,
                    ByteBufCodecs.DOUBLE, StellanForceLookPacket::y,
                    ByteBufCodecs.DOUBLE, StellanForceLookPacket::z,
                    StellanForceLookPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(StellanForceLookPacket packet, IPayloadContext context) {
        // Deferring the call keeps client state changes on the main thread instead of the network
        // thread.
        context.enqueueWork(() -> {
            StellanClientHandler.startForceLook(packet.x(), packet.y(), packet.z());
        });
    }
}
