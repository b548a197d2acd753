/*
 * Sends three doubles, x, y and z, under brokenarray:ansky_force_look. On arrival it passes them
 * unchanged to AnskyClientHandler.refreshForceLook as a task queued on the main thread.
 */
package com.jalviren.array.network;

import com.jalviren.array.client.AnskyClientHandler;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record AnskyForceLookPacket(double x, double y, double z) implements CustomPacketPayload {

    public static final Type<AnskyForceLookPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("brokenarray", "ansky_force_look"));
    /**
     * Each component is a fixed 8-byte double written in x, y, z order, so the payload is always
     * 24 bytes. The constructor reference depends on that same order.
     */
    public static final StreamCodec<ByteBuf, AnskyForceLookPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.DOUBLE, AnskyForceLookPacket::x,
            ByteBufCodecs.DOUBLE, AnskyForceLookPacket::y,
            ByteBufCodecs.DOUBLE, AnskyForceLookPacket::z,
            AnskyForceLookPacket::new
    );

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(final AnskyForceLookPacket packet, final IPayloadContext context) {
        context.enqueueWork(() -> AnskyClientHandler.refreshForceLook(packet.x(), packet.y(), packet.z()));
    }
}
