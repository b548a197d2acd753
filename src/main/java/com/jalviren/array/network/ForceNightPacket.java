/*
 * Tells the client to show the force-night screen. The packet carries no data, so encoding writes
 * nothing and decoding only builds a new empty record. Handling queues work through the payload
 * context, and that work then schedules the screen call on the client instance.
 */
package com.jalviren.array.network;

import com.jalviren.array.client.RandomEventClientHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → Client packet that shows the force-night screen on the client.
 */
public record ForceNightPacket() implements CustomPacketPayload {

    public static final Type<ForceNightPacket> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("brokenarray", "force_night")
    );

    /**
     * Both lambdas are empty because the packet's arrival is the whole message.
     */
    public static final StreamCodec<FriendlyByteBuf, ForceNightPacket> STREAM_CODEC = StreamCodec.of(
        (buf, pkt) -> {},
        buf -> new ForceNightPacket()
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ForceNightPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            Minecraft mc = Minecraft.getInstance();
            // The screen is skipped when no client instance is returned.
            if (mc != null) {
                mc.execute(() -> RandomEventClientHandler.showForceNightScreen());
            }
        });
    }
}
