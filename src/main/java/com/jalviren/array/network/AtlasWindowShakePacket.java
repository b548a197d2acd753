/*
 * Sends one boolean under brokenarray:atlas_window_shake and forwards it to
 * AtlasWindowShakeHandler.setActive as a task queued on the main game thread.
 */
package com.jalviren.array.network;

import com.jalviren.array.client.AtlasWindowShakeHandler;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Переключение эффекта тряски окна.
 * {@code active=true}  → включить тряску
 * {@code active=false} → выключить тряску
 */
public record AtlasWindowShakePacket(boolean active) implements CustomPacketPayload {

    public static final Type<AtlasWindowShakePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("brokenarray", "atlas_window_shake"));

    /**
     * The payload is a single BOOL byte mapped directly to the record's one component.
     */
    public static final StreamCodec<ByteBuf, AtlasWindowShakePacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, AtlasWindowShakePacket::active,
            AtlasWindowShakePacket::new
    );

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(AtlasWindowShakePacket pkt, IPayloadContext ctx) {
        // This handler neither checks nor remembers the previous value; every packet passes its
        // flag straight through.
        ctx.enqueueWork(() -> AtlasWindowShakeHandler.setActive(pkt.active()));
    }
}
