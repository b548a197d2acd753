package com.jalviren.array.advancement;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.ServerAdvancementManager;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for checking and granting The Broken Array custom advancements.
 *
 * <h3>Advancements</h3>
 * <ul>
 *   <li>{@link #ERROR_PROTOCOL_ID} — the error protocol advancement.</li>
 *   <li>{@link #EXEC_VOID_ID} — the EXEC_VOID advancement.</li>
 * </ul>
 *
 * <h3>Retroactive Migration</h3>
 * <p>{@link #migrateLegacyPlayer} grants {@link #ERROR_PROTOCOL_ID}
 * to any player who already holds {@link #EXEC_VOID_ID}.</p>
 */
public class ModAdvancements {

    private static final Logger LOGGER = LoggerFactory.getLogger(ModAdvancements.class);

    /** The error protocol advancement. */
    public static final ResourceLocation ERROR_PROTOCOL_ID =
            ResourceLocation.fromNamespaceAndPath("brokenarray", "error_protocol");

    /** The EXEC_VOID advancement — prerequisite for the error protocol migration. */
    public static final ResourceLocation EXEC_VOID_ID =
            ResourceLocation.fromNamespaceAndPath("brokenarray", "exec_void");

    // ── Advancement operations ───────────────────────────────────────────────

    public static void grantErrorProtocolToAll(ServerLevel level) {
        grantToAll(level, ERROR_PROTOCOL_ID);
    }

    /**
     * Completes the advancement for every connected player who lacks it; offline players are not
     * covered. Without a server or with an unknown id it does nothing.
     */
    public static void grantToAll(ServerLevel level, ResourceLocation advancementId) {
        if (level.getServer() == null) return;

        ServerAdvancementManager mgr = level.getServer().getAdvancements();
        AdvancementHolder holder = mgr.get(advancementId);
        if (holder == null) {
            LOGGER.error("[BrokenArray] Advancement '{}' not found!", advancementId);
            return;
        }

        int grantedCount = 0;
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            PlayerAdvancements playerAdv = player.getAdvancements();
            // Players who already have it are skipped and not counted, so repeated calls grant
            // nothing new.
            if (playerAdv.getOrStartProgress(holder).isDone()) continue;

            // Awarding every criterion completes the advancement whatever its requirement grouping
            // is.
            for (String criterion : holder.value().criteria().keySet()) {
                playerAdv.award(holder, criterion);
            }
            grantedCount++;
        }

        // Logs only when at least one player actually received the advancement.
        if (grantedCount > 0) {
            LOGGER.info("[BrokenArray] Granted '{}' to {} player(s).", advancementId, grantedCount);
        }
    }

    /**
     * Returns true only when this call completed the advancement; a missing server, an unknown id
     * or existing completion all give false.
     */
    public static boolean grantIfMissing(ServerPlayer player, ResourceLocation advancementId) {
        if (player.getServer() == null) return false;

        ServerAdvancementManager mgr = player.getServer().getAdvancements();
        AdvancementHolder holder = mgr.get(advancementId);
        if (holder == null) {
            LOGGER.error("[BrokenArray] Advancement '{}' not found!", advancementId);
            return false;
        }

        PlayerAdvancements playerAdv = player.getAdvancements();
        // getOrStartProgress creates an empty progress entry if the player has none, so the check
        // itself never fails on a new player.
        if (playerAdv.getOrStartProgress(holder).isDone()) return false;

        for (String criterion : holder.value().criteria().keySet()) {
            playerAdv.award(holder, criterion);
        }
        return true;
    }

    /**
     * An unknown id counts as not held and, unlike the grant methods, is not logged.
     */
    public static boolean hasAdvancement(ServerPlayer player, ResourceLocation advancementId) {
        if (player.getServer() == null) return false;

        ServerAdvancementManager mgr = player.getServer().getAdvancements();
        AdvancementHolder holder = mgr.get(advancementId);
        if (holder == null) return false;

        return player.getAdvancements().getOrStartProgress(holder).isDone();
    }

    public static boolean hasErrorProtocol(ServerPlayer player) {
        return hasAdvancement(player, ERROR_PROTOCOL_ID);
    }

    public static boolean hasKilledExecVoid(ServerPlayer player) {
        return hasAdvancement(player, EXEC_VOID_ID);
    }

    // ── Retroactive migration ────────────────────────────────────────────────

    /**
     * Retroactively grants {@link #ERROR_PROTOCOL_ID} to a player who already holds
     * {@link #EXEC_VOID_ID} but not {@link #ERROR_PROTOCOL_ID}.
     */
    public static void migrateLegacyPlayer(ServerPlayer player) {
        migrateIfPrerequisite(player, EXEC_VOID_ID, ERROR_PROTOCOL_ID,
                "EXEC_VOID → ERROR_PROTOCOL");
    }

    /**
     * Idempotent: once the target is held, later calls return at the second check, so this is safe
     * to run on every login.
     */
    private static void migrateIfPrerequisite(ServerPlayer player,
            ResourceLocation prerequisite, ResourceLocation target, String migrationName) {
        // Only migrate if they have the prerequisite
        if (!hasAdvancement(player, prerequisite)) return;
        // Skip if they already have the target (normal path)
        if (hasAdvancement(player, target)) return;

        // Grant the target retroactively
        boolean granted = grantIfMissing(player, target);
        // The log line appears only when this call made the grant.
        if (granted) {
            LOGGER.info("[BrokenArray] Migrated player {} ({}) — granted '{}' retroactively.",
                    player.getName().getString(), migrationName, target);
        }
    }
}
