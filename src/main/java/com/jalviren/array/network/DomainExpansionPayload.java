/*
 * Defines a network payload that carries an on/off flag and a duration in ticks, identified by the
 * brokenarray domain_expansion id.
 */
package com.jalviren.array.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Custom packet carrying the Domain Expansion active state and duration.
 */
public record DomainExpansionPayload(boolean active, int durationTicks) implements CustomPacketPayload {

    public static final Type<DomainExpansionPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("brokenarray", "domain_expansion"));

    /**
     * Writes the boolean first and then the int as a fixed four-byte value, and reads them back in
     * the same order into the record constructor, so both sides must agree on this field order.
     */
    public static final StreamCodec<ByteBuf, DomainExpansionPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, DomainExpansionPayload::active,
            ByteBufCodecs.INT, DomainExpansionPayload::durationTicks,
            DomainExpansionPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
