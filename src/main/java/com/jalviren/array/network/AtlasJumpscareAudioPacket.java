/*
 * Defines an empty payload under brokenarray:atlas_jumpscare_audio. It decodes from zero bytes,
 * and its handler runs no code, so receiving it changes nothing.
 */
package com.jalviren.array.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record AtlasJumpscareAudioPacket() implements CustomPacketPayload {

    public static final Type<AtlasJumpscareAudioPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("brokenarray", "atlas_jumpscare_audio"));

    /**
     * Every decode returns the same shared instance, which works because the record holds no
     * state.
     */
    public static final StreamCodec<ByteBuf, AtlasJumpscareAudioPacket> STREAM_CODEC =
            StreamCodec.unit(new AtlasJumpscareAudioPacket());

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(AtlasJumpscareAudioPacket pkt, IPayloadContext ctx) {
        // Обработчик намеренно ничего не делает.
    }
}
