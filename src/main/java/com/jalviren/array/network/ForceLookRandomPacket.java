/*
 * Carries a yaw and pitch from server to client and hands them to the client's random forced-look
 * handler when the packet arrives. The codec writes and reads the two floats in the same order.
 * The handler first queues work through the payload context, and that work then schedules the look
 * change on the client instance.
 */
package com.jalviren.array.network;

import com.jalviren.array.client.RandomEventClientHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server -> Client packet that triggers the client's random forced look.
 * Fields: yaw, pitch.
 */
public record ForceLookRandomPacket(float yaw, float pitch) implements CustomPacketPayload {

    /**
     * The id sits under the "brokenarray" namespace, and the sending and receiving sides must
     * register the same value.
     */
    public static final Type<ForceLookRandomPacket> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("brokenarray", "force_look_random"));

    public static final StreamCodec<FriendlyByteBuf, ForceLookRandomPacket> STREAM_CODEC =
        StreamCodec.of((buf, pkt) -> {
            // Yaw is written before pitch, and the decoder's argument order reads them back into
            // the same fields in that order.
            buf.writeFloat(pkt.yaw());
            buf.writeFloat(pkt.pitch());
        }, buf -> new ForceLookRandomPacket(buf.readFloat(), buf.readFloat()));

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(ForceLookRandomPacket packet, IPayloadContext context) {
        // The client instance is looked up inside the queued work, and the look change is passed
        // to execute as a further scheduling step.
        context.enqueueWork(() -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc != null) {
                mc.execute(() -> RandomEventClientHandler.forceLookRandom(packet.yaw(), packet.pitch()));
            }
        });
    }
}
