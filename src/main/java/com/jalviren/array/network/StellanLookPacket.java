/*
 * Snaps a StellanEntity on the client to the yaw, pitch and head yaw the server sends. The codec
 * packs the entity id and three floats into 16 bytes. On the main thread the handler looks the id
 * up in the client level and writes the angles straight into the entity's rotation fields.
 */
package com.jalviren.array.network;

import com.jalviren.array.entity.StellanEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record StellanLookPacket(int entityId, float yaw, float pitch, float headYaw)
        implements CustomPacketPayload {

    public static final Type<StellanLookPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("broken_array", "stellan_look"));

    public static final StreamCodec<FriendlyByteBuf, StellanLookPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.INT,   StellanLookPacket::entityId,
            ByteBufCodecs.FLOAT, StellanLookPacket::yaw,
            ByteBufCodecs.FLOAT, StellanLookPacket::pitch,
            ByteBufCodecs.FLOAT, StellanLookPacket::headYaw,
            StellanLookPacket::new
    );

    @Override
    public Type<StellanLookPacket> type() { return TYPE; }

    public static void handle(StellanLookPacket packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Minecraft mc = Minecraft.getInstance();
            // No level exists before joining a world, so the packet is dropped then.
            if (mc.level == null) return;

            // An unknown id yields no entity, and any other entity type fails the instanceof
            // check, so both cases are ignored.
            Entity entity = mc.level.getEntity(packet.entityId());
            if (entity instanceof StellanEntity stellan) {
                stellan.setYRot(packet.yaw());
                // Setting the previous-tick (O) fields to the same angle stops render
                // interpolation from sweeping between the old and new rotation. Body yaw follows
                // the yaw so the body turns with it.
                stellan.yRotO = packet.yaw();
                stellan.yBodyRot = packet.yaw();
                stellan.yBodyRotO = packet.yaw();
                // Head yaw comes from its own packet field, so the head may point away from the
                // body.
                stellan.setYHeadRot(packet.headYaw());
                stellan.setXRot(packet.pitch());
                stellan.xRotO = packet.pitch();
            }
        });
    }
}
