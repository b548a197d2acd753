/*
 * Carries an ability index from the client to the server under brokenarray:divine_crown_ability.
 * On the main thread the sender must be a ServerPlayer, and the index then selects one of three
 * DivineCrownItem methods, each given that player.
 */
package com.jalviren.array.network;

import com.jalviren.array.item.DivineCrownItem;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Клиент → Сервер: запрос активации способности короны.
 * abilityId: 0 = Tendril Slam, 1 = Sky Judgement, 2 = Summon Transmit
 */
public record DivineCrownAbilityPacket(int abilityId) implements CustomPacketPayload {

    public static final Type<DivineCrownAbilityPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("brokenarray", "divine_crown_ability"));

    /**
     * A fixed 4-byte int whose value comes from the sender with no range check, so any int may
     * arrive.
     */
    public static final StreamCodec<ByteBuf, DivineCrownAbilityPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.INT, DivineCrownAbilityPacket::abilityId,
            DivineCrownAbilityPacket::new
    );

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(DivineCrownAbilityPacket pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player player = ctx.player();
            // Только на стороне сервера
            if (player instanceof ServerPlayer sp) {
                // Only 0, 1 and 2 have cases and there is no default, so any other id, such as 3
                // or -1, is silently ignored.
                switch (pkt.abilityId()) {
                    case 0 -> DivineCrownItem.tryUseTendrilSlam(sp);
                    case 1 -> DivineCrownItem.tryUseSkyJudgement(sp);
                    case 2 -> DivineCrownItem.tryUseSummonTransmit(sp);
                }
            }
        });
    }
}
