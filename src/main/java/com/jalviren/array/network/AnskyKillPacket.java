/*
 * An empty payload under brokenarray:ansky_kill. Its handler first stops the chase sound through
 * AnskyChaseHelper, then stops the jumpscare through AnskyHudRenderer.
 */
package com.jalviren.array.network;

import com.jalviren.array.client.AnskyChaseHelper;
import com.jalviren.array.client.AnskyHudRenderer;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record AnskyKillPacket() implements CustomPacketPayload {

    public static final Type<AnskyKillPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("brokenarray", "ansky_kill"));
    public static final StreamCodec<ByteBuf, AnskyKillPacket> STREAM_CODEC = StreamCodec.unit(new AnskyKillPacket());

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(final AnskyKillPacket packet, final IPayloadContext context) {
        // Both calls share one queued task, so they run back to back in that order rather than as
        // two separately scheduled jobs.
        context.enqueueWork(() -> {
            AnskyChaseHelper.stopChaseSound();
            AnskyHudRenderer.stopJumpscare();
        });
    }
}
