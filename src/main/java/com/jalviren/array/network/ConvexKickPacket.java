/*
 * Declares an empty payload under brokenarray:convex_kick whose handler contains no code, so
 * receiving it does nothing beyond decoding.
 */
package com.jalviren.array.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ConvexKickPacket() implements CustomPacketPayload {

    public static final Type<ConvexKickPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("brokenarray", "convex_kick"));

    /**
     * Typed on RegistryFriendlyByteBuf, but unit neither reads nor writes any bytes, so the
     * payload stays empty either way.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ConvexKickPacket> STREAM_CODEC =
            StreamCodec.unit(new ConvexKickPacket());

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(final ConvexKickPacket packet, final IPayloadContext context) {
        // Обработчик намеренно ничего не делает.
    }
}
