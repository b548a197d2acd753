/*
 * Sends a flash count under brokenarray:broadcast_flash, and on the main thread starts the
 * broadcast HUD flash with that count.
 */
package com.jalviren.array.network;

import com.jalviren.array.client.BroadcastHudRenderer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record BroadcastFlashPacket(int flashCount) implements CustomPacketPayload {

    public static final Type<BroadcastFlashPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("brokenarray", "broadcast_flash"));

    /**
     * writeInt stores a fixed 4-byte signed value, so any int round-trips, including zero or
     * negative counts. No range check happens here.
     */
    public static final StreamCodec<FriendlyByteBuf, BroadcastFlashPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> buf.writeInt(pkt.flashCount()),
                    buf -> new BroadcastFlashPacket(buf.readInt()));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(final BroadcastFlashPacket packet, final IPayloadContext context) {
        // The count reaches BroadcastHudRenderer.startFlash unchanged; for example, a packet
        // carrying 3 calls startFlash(3).
        context.enqueueWork(() -> BroadcastHudRenderer.startFlash(packet.flashCount()));
    }
}
