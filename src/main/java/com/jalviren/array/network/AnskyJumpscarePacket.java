/*
 * An empty payload under brokenarray:ansky_jumpscare. Receiving it queues
 * AnskyChaseHelper.handleJumpscare on the main game thread.
 */
package com.jalviren.array.network;

import com.jalviren.array.client.AnskyChaseHelper;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record AnskyJumpscarePacket() implements CustomPacketPayload {

    public static final Type<AnskyJumpscarePacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("brokenarray", "ansky_jumpscare"));
    /**
     * unit writes zero bytes and decodes to this one shared instance. The record has no
     * components, so every instance equals it, which unit's encoder requires.
     */
    public static final StreamCodec<ByteBuf, AnskyJumpscarePacket> STREAM_CODEC = StreamCodec.unit(new AnskyJumpscarePacket());

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(final AnskyJumpscarePacket packet, final IPayloadContext context) {
        context.enqueueWork(() -> AnskyChaseHelper.handleJumpscare());
    }
}
