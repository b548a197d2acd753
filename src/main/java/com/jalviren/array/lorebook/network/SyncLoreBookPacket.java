/*
 * Carries a set of unlocked entry strings under the id brokenarray:sync_lore_book. After decoding,
 * it hands that set unchanged to LoreBookSyncHelper.handleSync as a task queued on the main game
 * thread.
 */
package com.jalviren.array.lorebook.network;

import com.jalviren.array.client.LoreBookSyncHelper;

import io.netty.buffer.ByteBuf;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SyncLoreBookPacket(Set<String> unlocked) implements CustomPacketPayload {

    public static final Type<SyncLoreBookPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("brokenarray", "sync_lore_book"));

    /**
     * Written as an element count followed by each UTF-8 string. Decoding always builds a HashSet,
     * so element order is not kept, and an empty set travels as just a zero count.
     */
    public static final StreamCodec<ByteBuf, SyncLoreBookPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.collection(HashSet::new, ByteBufCodecs.STRING_UTF8),
            SyncLoreBookPacket::unlocked,
            SyncLoreBookPacket::new
    );

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(SyncLoreBookPacket pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> LoreBookSyncHelper.handleSync(pkt.unlocked()));
    }
}
