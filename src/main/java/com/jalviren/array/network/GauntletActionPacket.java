/*
 * Sent from client to server to run one Axiom's Gauntlet action, chosen by an integer id. The
 * codec sends the id as a var-int. On the server, the handler queues work that checks the sender
 * is a server player holding the gauntlet in the main hand. It then maps the id to the matching
 * gauntlet method and passes in the player and the held stack.
 */
package com.jalviren.array.network;

import com.jalviren.array.item.AxiomsGauntletItem;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C2S: trigger an Axiom's Gauntlet action by action id.
 * Types:
 * 0=SWITCH_MODE, 1=FINGER_SHOOT, 2=FIST_PUNCH, 3=FIST_CHARGE_START,
 * 4=FIST_CHARGE_RELEASE, 5=ROCKET_SHOOT, 6=ROCKET_CHARGE_START,
 * 7=ROCKET_CHARGE_RELEASE
 */
public record GauntletActionPacket(int action) implements CustomPacketPayload {

    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath(
        "brokenarray",
        "gauntlet_action"
    );
    public static final Type<GauntletActionPacket> TYPE = new Type<>(ID);

    /**
     * The var-int encoding keeps each of the small ids 0 to 7 to a single byte.
     */
    public static final StreamCodec<FriendlyByteBuf, GauntletActionPacket> STREAM_CODEC = StreamCodec.of(
        (buf, pkt) -> {
            buf.writeVarInt(pkt.action);
        },
        buf -> new GauntletActionPacket(buf.readVarInt())
    );

    /**
     * Ids 0 to 7 serve as the switch cases below, so the client must send these same values for
     * each action.
     */
    public static final int SWITCH_MODE = 0;
    public static final int FINGER_SHOOT = 1;
    public static final int FIST_PUNCH = 2;
    public static final int FIST_CHARGE_START = 3;
    public static final int FIST_CHARGE_RELEASE = 4;
    public static final int ROCKET_SHOOT = 5;
    public static final int ROCKET_CHARGE_START = 6;
    public static final int ROCKET_CHARGE_RELEASE = 7;

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(GauntletActionPacket pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player entity = ctx.player();
            // The packet is dropped when the context player is not a server-side player.
            if (!(entity instanceof ServerPlayer player)) {
                return;
            }

            // Only the main hand is checked, so a gauntlet held in the offhand triggers nothing.
            ItemStack held = player.getMainHandItem();
            if (!(held.getItem() instanceof AxiomsGauntletItem gauntlet)) {
                return;
            }

            // For example, action 4 calls fistReleaseCharge. An id outside 0 to 7, such as 9 or a
            // negative value, falls to the empty default and is ignored.
            switch (pkt.action) {
                case SWITCH_MODE -> gauntlet.switchMode(player, held);
                case FINGER_SHOOT -> gauntlet.fingerShoot(player, held);
                case FIST_PUNCH -> gauntlet.fistPunch(player, held);
                case FIST_CHARGE_START -> gauntlet.fistStartCharge(player, held);
                case FIST_CHARGE_RELEASE -> gauntlet.fistReleaseCharge(player, held);
                case ROCKET_SHOOT -> gauntlet.rocketShoot(player, held);
                case ROCKET_CHARGE_START -> gauntlet.rocketStartCharge(player, held);
                case ROCKET_CHARGE_RELEASE -> gauntlet.rocketReleaseCharge(player, held);
                default -> {
                }
            }
        });
    }
}
