/*
 * Triggers a jumpscare in NearbyHudRenderer on the client. The packet carries no data, so its
 * arrival is the signal, and handle defers the call to the client thread.
 */
package com.jalviren.array.network;

import com.jalviren.array.client.NearbyHudRenderer;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

// ─── Jumpscare ────────────────────────────────────────────────────────
// Server → Client: trigger a jumpscare
public record NearbyJumpscarePacket() implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<NearbyJumpscarePacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("brokenarray", "nearby_jumpscare"));
    /**
     * unit writes no bytes and decodes to this one shared instance, which works because the record
     * has no fields to differ.
     */
    public static final StreamCodec<ByteBuf, NearbyJumpscarePacket> STREAM_CODEC =
            StreamCodec.unit(new NearbyJumpscarePacket());
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    /**
     * The packet argument is unused; every arrival calls triggerJumpscare once on the main client
     * thread.
     */
    public static void handle(NearbyJumpscarePacket pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> NearbyHudRenderer.triggerJumpscare());
    }
}
