/*
 * Plays the Vexorath arrival sound on the client, at the local player's position, when this
 * fieldless packet arrives. Nothing is written to the buffer, and decoding builds a new empty
 * record each time.
 */
package com.jalviren.array.network;

import com.jalviren.array.sound.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record VexorathArriveSoundPacket() implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<VexorathArriveSoundPacket> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("brokenarray", "vexorath_arrive_sound"));

    /**
     * The encoder is a no-op and the decoder reads nothing, so the arrival of the packet is its
     * whole message.
     */
    public static final StreamCodec<FriendlyByteBuf, VexorathArriveSoundPacket> STREAM_CODEC = StreamCodec.of((buf, pkt) -> {}, buf -> new VexorathArriveSoundPacket()
    );

    public static void handle(VexorathArriveSoundPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            Minecraft mc = Minecraft.getInstance();
            // Without a player or a level there is no position to play at, so the packet is
            // dropped.
            if (mc.player != null && mc.level != null) {
                // The sound plays locally, so only this client hears it. It uses volume 5.0 and
                // pitch 1.0 in the hostile category, so the player's hostile-sound slider scales
                // it, and false means no distance-based delay.
                mc.level.playLocalSound(
                        mc.player.getX(), mc.player.getY(), mc.player.getZ(),
                        ModSounds.VEXORATH_ARRIVE.get(),
                        SoundSource.HOSTILE,
                        5.0f, 1.0f,
                        false
                );
            }
        });
    }

    @Override
    public Type<VexorathArriveSoundPacket> type() {
        return TYPE;
    }
}
