/*
 * Describes a server-to-client signal that makes the client play the Mortis execution sound. The
 * type id and codec are what ModNetwork registers, and handle moves playback onto the client
 * thread.
 */
package com.jalviren.array.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record MortisExecutionSoundPacket(int dummy) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<MortisExecutionSoundPacket> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("brokenarray", "mortis_execution_sound"));

    /**
     * composite maps the single dummy field to a VarInt and rebuilds the record from it; 0 encodes
     * in one byte.
     */
    public static final StreamCodec<ByteBuf, MortisExecutionSoundPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT,
                    MortisExecutionSoundPacket::dummy,
                    MortisExecutionSoundPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * The payload's value is ignored; arrival of the packet alone triggers playback, deferred
     * through enqueueWork so the sound manager is used on the main client thread.
     */
    public static void handle(MortisExecutionSoundPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> MortisExecutionSoundHandler.play());
    }
}
