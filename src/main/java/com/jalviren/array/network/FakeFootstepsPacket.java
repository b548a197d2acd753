/*
 * Signals the client to play fake footsteps. The packet has no fields, so its codec writes and
 * reads nothing, and handle schedules RandomEventClientHandler.playFakeFootsteps on the client.
 */
package com.jalviren.array.network;

import com.jalviren.array.client.RandomEventClientHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record FakeFootstepsPacket() implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<FakeFootstepsPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("brokenarray", "fake_footsteps"));

    // No payload data; encoding writes nothing
    public static final StreamCodec<FriendlyByteBuf, FakeFootstepsPacket> STREAM_CODEC =
            StreamCodec.of((buf, pkt) -> {
            }, buf -> new FakeFootstepsPacket());

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(FakeFootstepsPacket packet, IPayloadContext context) {
        // The work is queued through the context and then handed again to Minecraft.execute, so
        // the sound runs as a later client task; the null check returns without doing anything if
        // there is no client instance.
        context.enqueueWork(() -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc == null) return;
            mc.execute(() -> RandomEventClientHandler.playFakeFootsteps());
        });
    }
}
