package com.jalviren.array.network;

import com.jalviren.array.client.AtlasHudRenderer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → Client sync packet for the Atlas stalker HUD effect.
 * {@code chasing} switches the chase overlay on or off.
 */
public record AtlasOverlayPacket(boolean chasing) implements CustomPacketPayload {

    /**
     * Both ends look the packet up by the path atlas_overlay, so it must stay the same on each
     * side.
     */
    public static final Type<AtlasOverlayPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("brokenarray", "atlas_overlay"));

    /**
     * A hand-written codec of one boolean byte. If fields are added, the write and read order must
     * match.
     */
    public static final StreamCodec<FriendlyByteBuf, AtlasOverlayPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> buf.writeBoolean(pkt.chasing()),
                    buf -> new AtlasOverlayPacket(buf.readBoolean()));

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * Runs on the client main thread.
     */
    public static void handle(final AtlasOverlayPacket packet, final IPayloadContext context) {
        // Only setChasing is run, and enqueueWork is what puts it on the client main thread.
        context.enqueueWork(() -> AtlasHudRenderer.setChasing(packet.chasing()));
    }
}
