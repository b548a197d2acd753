/*
 * Starts or stops the Vexorath chase audio on the client from a single boolean. True plays
 * VEXORATH_END_NEW at the local player's position; false silences every sound category at once.
 * The codec writes and reads the flag with FriendlyByteBuf's boolean methods.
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

public record VexorathChasePacket(boolean start) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<VexorathChasePacket> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("brokenarray", "vexorath_chase"));

    public static final StreamCodec<FriendlyByteBuf, VexorathChasePacket> STREAM_CODEC = StreamCodec.of((buf, pkt) -> buf.writeBoolean(pkt.start),
            buf -> new VexorathChasePacket(buf.readBoolean())
    );

    public static void handle(VexorathChasePacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            Minecraft mc = Minecraft.getInstance();
            // The packet is dropped before a player exists, since the sound is placed at the
            // player.
            if (mc.player == null) return;

            if (packet.start()) {
                mc.level.playLocalSound(
                        mc.player.getX(), mc.player.getY(), mc.player.getZ(),
                        ModSounds.VEXORATH_END_NEW.get(),
                        SoundSource.HOSTILE,
                        5.0f, 1.0f,
                        false
                );
            } else {
                // A null sound id makes stop end every sound in that category. Looping over every
                // SoundSource therefore stops everything playing, including music and ambience
                // this packet did not start.
                for (SoundSource source : SoundSource.values()) {
                    mc.getSoundManager().stop(null, source);
                }
            }
        });
    }

    @Override
    public Type<VexorathChasePacket> type() {
        return TYPE;
    }
}
