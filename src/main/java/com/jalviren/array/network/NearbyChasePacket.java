/*
 * Tells the client's NearbyHudRenderer to start or stop its chase flash. The server sends it
 * through ModNetwork.sendNearbyChase, and handle applies the flag on the client thread.
 */
package com.jalviren.array.network;

import com.jalviren.array.client.NearbyHudRenderer;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

// ─── Chase ────────────────────────────────────────────────────────────
// Server → Client: chase flash on/off
public record NearbyChasePacket(boolean active) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<NearbyChasePacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("brokenarray", "nearby_chase"));
    /**
     * The single active flag is carried as one byte by the BOOL codec.
     */
    public static final StreamCodec<ByteBuf, NearbyChasePacket> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.BOOL, NearbyChasePacket::active, NearbyChasePacket::new);
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    /**
     * enqueueWork defers the change to the main client thread, so the renderer's state is not set
     * from the network thread that decoded the packet.
     */
    public static void handle(NearbyChasePacket pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> NearbyHudRenderer.setChaseFlash(pkt.active()));
    }
}
