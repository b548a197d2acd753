/*
 * Tells the client to trigger the Hazel Aura overlay. The boolean is encoded and decoded, but the
 * handler calls the overlay trigger whatever its value.
 */
package com.jalviren.array.network;

import com.jalviren.array.client.HazelAuraOverlay;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Packet sent from server to client to trigger the Hazel Aura overlay.
 */
public record HazelAuraPacket(boolean trigger) implements CustomPacketPayload {

    public static final Type<HazelAuraPacket> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("brokenarray", "hazel_aura"));

    /**
     * This codec is typed on the registry-aware buffer, and a single boolean is the only data
     * sent.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, HazelAuraPacket> STREAM_CODEC =
        StreamCodec.of((buf, pkt) -> buf.writeBoolean(pkt.trigger), buf -> new HazelAuraPacket(buf.readBoolean()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(HazelAuraPacket pkt, IPayloadContext ctx) {
        // The trigger runs inside work queued through the payload context, and the packet's
        // trigger field is never read.
        ctx.enqueueWork(() -> {
            HazelAuraOverlay.trigger();
        });
    }
}
