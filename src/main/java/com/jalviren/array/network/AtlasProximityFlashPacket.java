/*
 * Carries a single boolean under brokenarray:atlas_proximity_flash and forwards it to
 * AtlasProximityFlashHandler.setActive on the main thread. No position or distance is sent, so
 * only the on/off state crosses the wire.
 */
package com.jalviren.array.network;

import com.jalviren.array.client.AtlasProximityFlashHandler;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Вкл./выкл. мигания при приближении Атласа.
 */
public record AtlasProximityFlashPacket(boolean active) implements CustomPacketPayload {

    public static final Type<AtlasProximityFlashPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("brokenarray", "atlas_proximity_flash"));

    /**
     * The payload is one byte, and composite with a single field maps it straight to the
     * constructor.
     */
    public static final StreamCodec<ByteBuf, AtlasProximityFlashPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, AtlasProximityFlashPacket::active,
            AtlasProximityFlashPacket::new
    );

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(AtlasProximityFlashPacket pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> AtlasProximityFlashHandler.setActive(pkt.active()));
    }
}
