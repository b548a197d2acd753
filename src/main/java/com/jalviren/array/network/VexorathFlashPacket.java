/*
 * Starts or stops VexorathHudRenderer's flash from one boolean sent to the client. The codec
 * writes it with writeBoolean and reads it with readBoolean. The handler picks startFlash or
 * stopFlash on the main thread.
 */
package com.jalviren.array.network;

import com.jalviren.array.client.VexorathHudRenderer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record VexorathFlashPacket(boolean active) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<VexorathFlashPacket> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("brokenarray", "vexorath_flash")
            );

    public static final StreamCodec<FriendlyByteBuf, VexorathFlashPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> buf.writeBoolean(pkt.active),
                    buf -> new VexorathFlashPacket(buf.readBoolean())
            );

    @Override
    public CustomPacketPayload.Type<VexorathFlashPacket> type() { return TYPE; }

    public static void handle(VexorathFlashPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Each packet calls exactly one of the two methods. Repeated true packets call
            // startFlash again rather than being filtered here.
            if (packet.active()) VexorathHudRenderer.startFlash();
            else VexorathHudRenderer.stopFlash();
        });
    }
}
