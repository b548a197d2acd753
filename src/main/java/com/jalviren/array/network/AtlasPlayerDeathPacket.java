/*
 * An empty payload under brokenarray:atlas_player_death. Its handler resets both the Atlas and the
 * Convex HUD renderers on the main thread.
 */
package com.jalviren.array.network;

import com.jalviren.array.client.AtlasHudRenderer;
import com.jalviren.array.client.ConvexHudRenderer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Пакет смерти игрока: сбрасывает HUD-эффекты Atlas и Convex.
 */
public record AtlasPlayerDeathPacket() implements CustomPacketPayload {

    public static final Type<AtlasPlayerDeathPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("brokenarray", "atlas_player_death"));

    /**
     * The encoder writes nothing and the decoder builds a fresh instance, so the payload is zero
     * bytes, just as a unit codec would give.
     */
    public static final StreamCodec<FriendlyByteBuf, AtlasPlayerDeathPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> {},
                    buf -> new AtlasPlayerDeathPacket());

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(final AtlasPlayerDeathPacket packet, final IPayloadContext context) {
        // Atlas is reset before Convex, and both resets run within a single queued task.
        context.enqueueWork(() -> {
            AtlasHudRenderer.resetDirect();
            ConvexHudRenderer.resetDirect();
        });
    }
}
