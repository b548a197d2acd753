/*
 * Carries one boolean under brokenarray:atlas_hud_shake and applies it through
 * AtlasHudShakeHandler.setActive on the main thread. The sender turns the effect on with true and
 * off with false.
 */
package com.jalviren.array.network;

import com.jalviren.array.client.AtlasHudShakeHandler;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record AtlasHudShakePacket(boolean active) implements CustomPacketPayload {

    public static final Type<AtlasHudShakePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("brokenarray", "atlas_hud_shake"));

    /**
     * BOOL encodes one byte, and the record's single component is the whole payload.
     */
    public static final StreamCodec<ByteBuf, AtlasHudShakePacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, AtlasHudShakePacket::active,
            AtlasHudShakePacket::new
    );

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(AtlasHudShakePacket pkt, IPayloadContext ctx) {
        // Each packet forwards its value as is, without comparing it to any current state, so a
        // repeated flag simply sets the same value again.
        ctx.enqueueWork(() -> AtlasHudShakeHandler.setActive(pkt.active()));
    }
}
