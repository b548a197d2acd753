/*
 * Applies a body yaw and a head yaw, sent under brokenarray:atlas_stalker_look, to one entity in
 * the client's loaded level, matched by numeric entity id. A packet is dropped without effect if
 * it arrives with no level loaded or if its id does not resolve to an AtlasStalkerEntity.
 */
package com.jalviren.array.network;

import com.jalviren.array.entity.AtlasStalkerEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → Client packet that syncs the Atlas stalker's body and head yaw.
 */
public record AtlasStalkerLookPacket(int entityId, float yaw, float headYaw) implements CustomPacketPayload {

    public static final Type<AtlasStalkerLookPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("brokenarray", "atlas_stalker_look"));

    /**
     * An int id followed by two floats, 12 bytes in total. The field order must match the
     * constructor's parameter order.
     */
    public static final StreamCodec<FriendlyByteBuf, AtlasStalkerLookPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.INT, AtlasStalkerLookPacket::entityId,
            ByteBufCodecs.FLOAT, AtlasStalkerLookPacket::yaw,
            ByteBufCodecs.FLOAT, AtlasStalkerLookPacket::headYaw,
            AtlasStalkerLookPacket::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(final AtlasStalkerLookPacket packet, final IPayloadContext context) {
        context.enqueueWork(() -> {
            Minecraft mc = Minecraft.getInstance();
            // With no level loaded there is nothing to look the id up in, so the task ends here.
            if (mc.level == null) return;
            Entity entity = mc.level.getEntity(packet.entityId());
            if (entity instanceof AtlasStalkerEntity stalker) {
                stalker.setYRot(packet.yaw());
                // The previous-tick yaws are set equal to the current ones so that interpolation
                // does not blend from the old facing and the entity snaps to the new one. Only the
                // current head yaw is set.
                stalker.yRotO = packet.yaw();
                stalker.yBodyRot = packet.yaw();
                stalker.yBodyRotO = packet.yaw();
                stalker.setYHeadRot(packet.headYaw());
            }
        });
    }
}
