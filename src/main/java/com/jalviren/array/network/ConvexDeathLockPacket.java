/*
 * Carries a locked flag under the id brokenarray:death_lock, which differs from the class name, so
 * both sides must use that exact string. On the main thread the flag is stored in
 * ConvexDeathScreenHandler, and a true value also triggers ModClientEvents.onConvexKill.
 */
package com.jalviren.array.network;

import com.jalviren.array.client.ConvexDeathScreenHandler;
import com.jalviren.array.events.ModClientEvents;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Сервер → Клиент: включить или отключить визуальную блокировку смерти.
 * locked=true  → блокировка включена, запускается эффект убийства Convex
 * locked=false → блокировка снята
 */
public record ConvexDeathLockPacket(boolean locked) implements CustomPacketPayload {

    public static final Type<ConvexDeathLockPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("brokenarray", "death_lock"));

    public static final StreamCodec<FriendlyByteBuf, ConvexDeathLockPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> buf.writeBoolean(pkt.locked()),
                    buf -> new ConvexDeathLockPacket(buf.readBoolean()));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(final ConvexDeathLockPacket packet, final IPayloadContext context) {
        context.enqueueWork(() -> {
            ConvexDeathScreenHandler.setLocked(packet.locked());
            // Every packet updates the lock, and the lock is set before the kill event runs. The
            // event fires only on true, so a false packet just clears the lock.
            if (packet.locked()) {
                ModClientEvents.onConvexKill();
            }
        });
    }
}
