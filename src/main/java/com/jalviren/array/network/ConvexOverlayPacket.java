/*
 * Carries a chasing flag under brokenarray:convex_overlay and forwards it to
 * ConvexHudRenderer.setChasing on the main thread. It uses the same one-boolean wire layout as
 * AtlasOverlayPacket.
 */
package com.jalviren.array.network;

import com.jalviren.array.client.ConvexHudRenderer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → Client sync packet for the Convex stalker HUD effect.
 * {@code chasing} switches the chase overlay on or off.
 */
public record ConvexOverlayPacket(boolean chasing) implements CustomPacketPayload {

    public static final Type<ConvexOverlayPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("brokenarray", "convex_overlay"));

    /**
     * The flag is written with writeBoolean as a single byte and read back with readBoolean.
     * Encoder and decoder must stay symmetrical, or the flag would be misread.
     */
    public static final StreamCodec<FriendlyByteBuf, ConvexOverlayPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> buf.writeBoolean(pkt.chasing()),
                    buf -> new ConvexOverlayPacket(buf.readBoolean()));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(final ConvexOverlayPacket packet, final IPayloadContext context) {
        context.enqueueWork(() -> ConvexHudRenderer.setChasing(packet.chasing()));
    }
}
