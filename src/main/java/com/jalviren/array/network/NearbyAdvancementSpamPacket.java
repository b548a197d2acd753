/*
 * Carries a toast count from server to client. ModNetwork.sendNearbyAdvancementSpam builds it, the
 * codec writes the count, and handle passes it to NearbyAdvancementHandler on the client thread.
 */
package com.jalviren.array.network;

import com.jalviren.array.client.NearbyAdvancementHandler;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

// Server → Client: spam N toasts on screen
public record NearbyAdvancementSpamPacket(int count) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<NearbyAdvancementSpamPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("brokenarray", "nearby_adv_spam"));
    /**
     * INT writes the count as a fixed four bytes rather than a VarInt, so 3 and 3000000 cost the
     * same; no range check happens during encoding or decoding.
     */
    public static final StreamCodec<ByteBuf, NearbyAdvancementSpamPacket> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.INT, NearbyAdvancementSpamPacket::count, NearbyAdvancementSpamPacket::new);
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    /**
     * Whatever count arrives, zero or negative included, goes unchanged to spamToasts; any limits
     * are that handler's concern.
     */
    public static void handle(NearbyAdvancementSpamPacket pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> NearbyAdvancementHandler.spamToasts(pkt.count()));
    }
}
