/*
 * Tells the client to run ObsoleteShakeHelper.handle; the payload has no fields, so its arrival
 * alone is the signal. TYPE names the packet on the wire, and STREAM_CODEC turns it into and out
 * of zero bytes.
 */
package com.jalviren.array.network;

import com.jalviren.array.client.ObsoleteShakeHelper;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ObsoleteScreenShakePacket() implements CustomPacketPayload {

    public static final Type<ObsoleteScreenShakePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("brokenarray", "obsolete_screen_shake"));

    /**
     * unit writes nothing and always decodes to this one shared instance; a record with no
     * components equals every other instance, so any packet passes unit's encode-time equality
     * check.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ObsoleteScreenShakePacket> STREAM_CODEC =
            StreamCodec.unit(new ObsoleteScreenShakePacket());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ObsoleteScreenShakePacket pkt, IPayloadContext ctx) {
        // enqueueWork defers the helper call to the client main thread, so it runs after this
        // method returns and not on the network thread.
        ctx.enqueueWork(ObsoleteShakeHelper::handle);
    }
}
