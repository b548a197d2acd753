/*
 * Sets up the mod's custom network channel under the "brokenarray" namespace and provides the
 * server-side helpers that push payloads to players. On the mod event bus, onRegisterPayloads
 * binds each payload type to its stream codec and its receive handler. Most entries are
 * server-to-client; DivineCrownAbilityPacket and GauntletActionPacket travel client-to-server.
 * Each static send method builds one payload and hands it to PacketDistributor for a single
 * player, except sendAtlasStalkerLook, which loops over nearby players. A payload type has to be
 * registered here before any send helper can deliver it, so adding a packet means adding both a
 * registration and, usually, a helper.
 */
package com.jalviren.array.network;

import com.jalviren.array.client.ClientDomainHandler;
import com.jalviren.array.entity.AtlasStalkerEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Targets the mod bus rather than the game bus, because NeoForge fires
 * RegisterPayloadHandlersEvent on the mod bus while the mod loads, before any connection exists.
 */
@EventBusSubscriber(modid = "brokenarray", bus = EventBusSubscriber.Bus.MOD)
public class ModNetwork {

    @SubscribeEvent
    public static void onRegisterPayloads(RegisterPayloadHandlersEvent event) {
        // Every registration below shares this registrar, so all of them share the "brokenarray"
        // namespace and the version string "1"; the version is compared when peers negotiate the
        // channel, so change it whenever a codec's wire layout changes.
        final PayloadRegistrar registrar = event.registrar("brokenarray").versioned("1");

        // playToClient means the server encodes with STREAM_CODEC and the client decodes it and
        // calls the handler; each lambda only forwards to the packet's own static handle method,
        // which does its own thread hand-off.
        registrar.playToClient(ForceNightPacket.TYPE, ForceNightPacket.STREAM_CODEC,
                (payload, context) -> ForceNightPacket.handle(payload, context));

        registrar.playToClient(FakeExplosionPacket.TYPE, FakeExplosionPacket.STREAM_CODEC,
                (payload, context) -> FakeExplosionPacket.handle(payload, context));

        registrar.playToClient(FakeFootstepsPacket.TYPE, FakeFootstepsPacket.STREAM_CODEC,
                (payload, context) -> FakeFootstepsPacket.handle(payload, context));

        registrar.playToClient(ForceLookRandomPacket.TYPE, ForceLookRandomPacket.STREAM_CODEC,
                (payload, context) -> ForceLookRandomPacket.handle(payload, context));


        registrar.playToClient(ConvexOverlayPacket.TYPE, ConvexOverlayPacket.STREAM_CODEC,
                (payload, context) -> ConvexOverlayPacket.handle(payload, context));

        registrar.playToClient(ConvexDeathLockPacket.TYPE, ConvexDeathLockPacket.STREAM_CODEC,
                (payload, context) -> ConvexDeathLockPacket.handle(payload, context));

        registrar.playToClient(ConvexKickPacket.TYPE, ConvexKickPacket.STREAM_CODEC,
                (payload, context) -> ConvexKickPacket.handle(payload, context));

        registrar.playToClient(AtlasOverlayPacket.TYPE, AtlasOverlayPacket.STREAM_CODEC,
                (payload, context) -> AtlasOverlayPacket.handle(payload, context));

        registrar.playToClient(AtlasPlayerDeathPacket.TYPE, AtlasPlayerDeathPacket.STREAM_CODEC,
                (payload, context) -> AtlasPlayerDeathPacket.handle(payload, context));

        registrar.playToClient(AtlasHudShakePacket.TYPE, AtlasHudShakePacket.STREAM_CODEC,
                (payload, context) -> AtlasHudShakePacket.handle(payload, context));

        registrar.playToClient(AtlasWindowShakePacket.TYPE, AtlasWindowShakePacket.STREAM_CODEC,
                (payload, context) -> AtlasWindowShakePacket.handle(payload, context));

        registrar.playToClient(AtlasProximityFlashPacket.TYPE, AtlasProximityFlashPacket.STREAM_CODEC,
                (payload, context) -> AtlasProximityFlashPacket.handle(payload, context));

        registrar.playToClient(AtlasJumpscareAudioPacket.TYPE, AtlasJumpscareAudioPacket.STREAM_CODEC,
                (payload, context) -> AtlasJumpscareAudioPacket.handle(payload, context));

        registrar.playToClient(AtlasStalkerLookPacket.TYPE, AtlasStalkerLookPacket.STREAM_CODEC,
                (payload, context) -> AtlasStalkerLookPacket.handle(payload, context));


        registrar.playToClient(AnskyJumpscarePacket.TYPE, AnskyJumpscarePacket.STREAM_CODEC,
                (payload, context) -> AnskyJumpscarePacket.handle(payload, context));

        registrar.playToClient(AnskyForceLookPacket.TYPE, AnskyForceLookPacket.STREAM_CODEC,
                (payload, context) -> AnskyForceLookPacket.handle(payload, context));

        registrar.playToClient(AnskyKillPacket.TYPE, AnskyKillPacket.STREAM_CODEC,
                (payload, context) -> AnskyKillPacket.handle(payload, context));
        registrar.playToClient(BroadcastFlashPacket.TYPE, BroadcastFlashPacket.STREAM_CODEC,
                (payload, context) -> BroadcastFlashPacket.handle(payload, context));

        registrar.playToClient(VexorathFlashPacket.TYPE, VexorathFlashPacket.STREAM_CODEC,
                (payload, context) -> VexorathFlashPacket.handle(payload, context));

        registrar.playToClient(VexorathChasePacket.TYPE, VexorathChasePacket.STREAM_CODEC,
                (payload, context) -> VexorathChasePacket.handle(payload, context));

        registrar.playToClient(VexorathArriveSoundPacket.TYPE, VexorathArriveSoundPacket.STREAM_CODEC,
                (payload, context) -> VexorathArriveSoundPacket.handle(payload, context));

        registrar.playToClient(StellanStarePacket.TYPE, StellanStarePacket.STREAM_CODEC,
                (payload, context) -> StellanStarePacket.handle(payload, context));

        registrar.playToClient(StellanLookPacket.TYPE, StellanLookPacket.STREAM_CODEC,
                (payload, context) -> StellanLookPacket.handle(payload, context));

        registrar.playToClient(StellanForceLookPacket.TYPE, StellanForceLookPacket.STREAM_CODEC,
                (payload, context) -> StellanForceLookPacket.handle(payload, context));

        // This packet exposes its codec under the field name CODEC instead of STREAM_CODEC; the
        // registrar only needs a StreamCodec for the type, so the different name changes nothing
        // here.
        registrar.playToClient(DontTurnBackPacket.TYPE, DontTurnBackPacket.CODEC,
                (payload, context) -> DontTurnBackPacket.handle(payload, context));

        registrar.playToClient(TrueAtlasFlashPacket.TYPE, TrueAtlasFlashPacket.STREAM_CODEC,
                (payload, context) -> TrueAtlasFlashPacket.handle(payload, context));

        registrar.playToClient(NearbyJumpscarePacket.TYPE, NearbyJumpscarePacket.STREAM_CODEC,
                (payload, context) -> NearbyJumpscarePacket.handle(payload, context));

        registrar.playToClient(NearbyChasePacket.TYPE, NearbyChasePacket.STREAM_CODEC,
                (payload, context) -> NearbyChasePacket.handle(payload, context));

        registrar.playToClient(NearbyAdvancementSpamPacket.TYPE, NearbyAdvancementSpamPacket.STREAM_CODEC,
                (payload, context) -> NearbyAdvancementSpamPacket.handle(payload, context));

        registrar.playToClient(InvalidHereIAmFlashPacket.TYPE, InvalidHereIAmFlashPacket.STREAM_CODEC,
                (payload, context) -> InvalidHereIAmFlashPacket.handle(payload, context));

        registrar.playToClient(TenebrisStunPacket.TYPE, TenebrisStunPacket.STREAM_CODEC,
                (payload, context) -> TenebrisStunPacket.handle(payload, context));

        registrar.playToClient(TenebrisFlashPacket.TYPE, TenebrisFlashPacket.STREAM_CODEC,
                (payload, context) -> TenebrisFlashPacket.handle(payload, context));

        registrar.playToClient(HazelAuraPacket.TYPE, HazelAuraPacket.STREAM_CODEC,
                (payload, context) -> HazelAuraPacket.handle(payload, context));

        registrar.playToClient(MortisStunPacket.TYPE, MortisStunPacket.STREAM_CODEC,
                (payload, ctx) -> MortisStunPacket.handle(payload, ctx));

        registrar.playToClient(MortisExecutionSoundPacket.TYPE, MortisExecutionSoundPacket.STREAM_CODEC,
                (payload, ctx) -> MortisExecutionSoundPacket.handle(payload, ctx));

        registrar.playToClient(ObsoleteScreenShakePacket.TYPE, ObsoleteScreenShakePacket.STREAM_CODEC,
                (payload, ctx) -> ObsoleteScreenShakePacket.handle(payload, ctx));

        // playToServer reverses the direction: the client sends this payload and the handler runs
        // on the server, so its content arrives from the client side.
        registrar.playToServer(DivineCrownAbilityPacket.TYPE, DivineCrownAbilityPacket.STREAM_CODEC,
                (payload, context) -> DivineCrownAbilityPacket.handle(payload, context));

        // Unlike the other entries, the client-thread hand-off is written here: enqueueWork moves
        // ClientDomainHandler.handlePacket off the network thread and onto the main client thread,
        // where game state can be touched.
        registrar.playToClient(DomainExpansionPayload.TYPE, DomainExpansionPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() ->
                        ClientDomainHandler.handlePacket(payload)));
        // Second client-to-server registration; like the crown packet above, its handler runs on
        // the receiving server.
        registrar.playToServer(GauntletActionPacket.TYPE, GauntletActionPacket.STREAM_CODEC,
                (payload, context) -> GauntletActionPacket.handle(payload, context));
    }

    /**
     * The boolean tells the client to switch the Convex overlay on (true) or off (false); the
     * other on/off helpers below follow the same pattern with their own packet types.
     */
    public static void sendChasePacket(ServerPlayer player, boolean isStarting) {
        PacketDistributor.sendToPlayer(player, new ConvexOverlayPacket(isStarting));
    }

    public static void sendDeathLockPacket(ServerPlayer player, boolean isDeathLock) {
        PacketDistributor.sendToPlayer(player, new ConvexDeathLockPacket(isDeathLock));
    }

    /**
     * Carries no fields; the packet type itself is the whole message.
     */
    public static void sendKickPacket(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, new ConvexKickPacket());
    }

    public static void sendAtlasChasePacket(ServerPlayer player, boolean isStarting) {
        PacketDistributor.sendToPlayer(player, new AtlasOverlayPacket(isStarting));
    }

    public static void sendAtlasPlayerDeathPacket(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, new AtlasPlayerDeathPacket());
    }
    public static void sendAtlasHudShake(ServerPlayer player, boolean isStarting) {
        PacketDistributor.sendToPlayer(player, new AtlasHudShakePacket(isStarting));
    }

    public static void sendAtlasWindowShake(ServerPlayer player, boolean isStarting) {
        PacketDistributor.sendToPlayer(player, new AtlasWindowShakePacket(isStarting));
    }

    public static void sendAtlasProximityFlash(ServerPlayer player, boolean active) {
        PacketDistributor.sendToPlayer(player, new AtlasProximityFlashPacket(active));
    }

    public static void sendAtlasJumpscareAudio(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, new AtlasJumpscareAudioPacket());
    }

    public static void sendTenebrisStun(ServerPlayer player, boolean stun) {
        PacketDistributor.sendToPlayer(player, new TenebrisStunPacket(stun));
    }

    public static void sendMortisStun(ServerPlayer player, boolean apply) {
        PacketDistributor.sendToPlayer(player, new MortisStunPacket(apply));
    }

    /**
     * The record needs one field, so a constant 0 is sent; it costs one VarInt byte, and the
     * handler never reads it.
     */
    public static void sendMortisExecutionSound(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, new MortisExecutionSoundPacket(0));
    }

    public static void sendAnskyJumpscarePacket(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, new AnskyJumpscarePacket());
    }

    /**
     * The three doubles are a world position the client is made to look toward; StellanForceLook
     * below has the same shape.
     */
    public static void sendAnskyForceLookPacket(ServerPlayer player, double x, double y, double z) {
        PacketDistributor.sendToPlayer(player, new AnskyForceLookPacket(x, y, z));
    }

    public static void sendAnskyKillPacket(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, new AnskyKillPacket());
    }

    public static void sendNearbyJumpscare(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, new NearbyJumpscarePacket());
    }

    public static void sendScreenShakePacket(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, new ObsoleteScreenShakePacket());
    }

    public static void sendNearbyChase(ServerPlayer player, boolean on) {
        PacketDistributor.sendToPlayer(player, new NearbyChasePacket(on));
    }

    /**
     * The count is passed through unchanged and encoded as a fixed four-byte int; nothing here
     * clamps it, so zero or negative values reach the client as they are.
     */
    public static void sendNearbyAdvancementSpam(ServerPlayer player, int count) {
        PacketDistributor.sendToPlayer(player, new NearbyAdvancementSpamPacket(count));
    }

    /**
     * flashCount is likewise passed straight into the payload with no range check.
     */
    public static void sendBroadcastFlash(ServerPlayer player, int flashCount) {
        PacketDistributor.sendToPlayer(player, new BroadcastFlashPacket(flashCount));
    }

    public static void sendVexorathFlash(ServerPlayer player, boolean active) {
        PacketDistributor.sendToPlayer(player, new VexorathFlashPacket(active));
    }

    public static void sendVexorathChaseSound(ServerPlayer player, boolean startChase) {
        PacketDistributor.sendToPlayer(player, new VexorathChasePacket(startChase));
    }

    public static void sendVexorathArriveSound(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, new VexorathArriveSoundPacket());
    }

    public static void sendTrueAtlasFlash(ServerPlayer player, boolean active) {
        PacketDistributor.sendToPlayer(player, new TrueAtlasFlashPacket(active));
    }

    public static void sendStellanForceLook(ServerPlayer player, double x, double y, double z) {
        PacketDistributor.sendToPlayer(player, new StellanForceLookPacket(x, y, z));
    }

    /**
     * Unlike the other helpers, this one sends to every player in the stalker's level who is
     * within 128 blocks, carrying the stalker's entity id so clients can find the entity and apply
     * yaw and headYaw to it.
     */
    public static void sendAtlasStalkerLook(ServerLevel level, AtlasStalkerEntity stalker, float yaw, float headYaw) {
        // level.players() covers only this level, so players in other dimensions never receive the
        // packet, whatever their coordinates.
        for (ServerPlayer sp : level.players()) {
            // Squared distances are compared so no square root is needed: 128 × 128 = 16384; a
            // player 100 blocks away gives 10000 ≤ 16384 and gets the packet, while one 130 blocks
            // away gives 16900 and does not.
            if (sp.distanceToSqr(stalker) <= 128.0 * 128.0) {
                PacketDistributor.sendToPlayer(sp, new AtlasStalkerLookPacket(stalker.getId(), yaw, headYaw));
            }
        }
    }

    public static void sendTenebrisFlash(ServerPlayer player, boolean active) {
        PacketDistributor.sendToPlayer(player, new TenebrisFlashPacket(active));
    }

    /**
     * The flag is hard-coded to true, so this helper can only turn the aura on; callers cannot
     * send false through it.
     */
    public static void sendHazelAura(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, new HazelAuraPacket(true));
    }

    public static void sendInvalidHereIAmFlash(ServerPlayer player, boolean on) {
        PacketDistributor.sendToPlayer(player, new InvalidHereIAmFlashPacket(on));
    }

    /**
     * Sends both the on/off state and a length in ticks (20 per second, so 200 is ten seconds) in
     * one payload, which the client passes whole to ClientDomainHandler.
     */
    public static void sendDomainExpansion(ServerPlayer player, boolean active, int durationTicks) {
        PacketDistributor.sendToPlayer(player, new DomainExpansionPayload(active, durationTicks));
    }
}
