/*
 * Turns the Invalid "hereiam" flash overlay on or off on the client according to one boolean. The
 * composite codec maps that flag to and from the record. The handler queues work that starts the
 * flash for true and stops it for false.
 */
package com.jalviren.array.network;

import com.jalviren.array.client.InvalidHereIAmOverlay;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server-to-client packet that starts or stops the Invalid "hereiam" flash
 * overlay.
 */
public record InvalidHereIAmFlashPacket(boolean active) implements CustomPacketPayload {
    public static final Type<InvalidHereIAmFlashPacket> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("brokenarray", "invalid_hereiam_flash")
    );

    /**
     * The codec is built from the boolean codec, the accessor used when writing, and the canonical
     * constructor used when reading, so adding a record field means extending this list.
     */
    public static final StreamCodec<ByteBuf, InvalidHereIAmFlashPacket> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.BOOL,
        InvalidHereIAmFlashPacket::active,
        InvalidHereIAmFlashPacket::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(InvalidHereIAmFlashPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // One packet type covers both directions of the toggle, and the sender chooses the
            // state through the flag.
            if (packet.active()) {
                InvalidHereIAmOverlay.startFlash();
            } else {
                InvalidHereIAmOverlay.stopFlash();
            }
        });
    }
}
