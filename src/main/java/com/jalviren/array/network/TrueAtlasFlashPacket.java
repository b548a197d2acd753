/*
 * Toggles TrueAtlasHudRenderer's flash with one boolean from the server. The codec is a single
 * boolean, and the handler applies the value on the client main thread.
 */
package com.jalviren.array.network;

import com.jalviren.array.client.TrueAtlasHudRenderer;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record TrueAtlasFlashPacket(boolean active) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<TrueAtlasFlashPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("brokenarray", "true_atlas_flash"));

    public static final StreamCodec<ByteBuf, TrueAtlasFlashPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.BOOL, TrueAtlasFlashPacket::active,
                    TrueAtlasFlashPacket::new
            );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(TrueAtlasFlashPacket packet, IPayloadContext ctx) {
        // Whether true or false, the value reaches setFlashing unchanged once the main thread runs
        // the queued task.
        ctx.enqueueWork(() -> TrueAtlasHudRenderer.setFlashing(packet.active()));
    }
}
