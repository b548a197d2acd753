/*
 * Carries one flag from server to client that switches the Mortis stun state on or off. ModNetwork
 * registers the type and codec, and sendMortisStun builds the payload.
 */
package com.jalviren.array.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record MortisStunPacket(boolean active) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<MortisStunPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("brokenarray", "mortis_stun"));
    /**
     * The BOOL codec writes the active flag as a single byte and decodes it back into a new
     * record.
     */
    public static final StreamCodec<ByteBuf, MortisStunPacket> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.BOOL, MortisStunPacket::active, MortisStunPacket::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * The flag is applied on the main client thread through enqueueWork rather than on the network
     * thread that decoded it.
     */
    public static void handle(MortisStunPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> MortisStunHandler.setStunned(packet.active()));
    }
}
