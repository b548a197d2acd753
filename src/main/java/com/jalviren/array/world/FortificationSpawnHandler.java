/*
 * Cancels natural mob spawning in the fortification dimension and moves players who arrive there
 * to one fixed block. onSpawnPlacementCheck sees each spawn placement check, ignores other
 * dimensions and the spawner, command, summon and triggered spawn types, and fails the check for
 * any entity whose category is in BLOCKED_CATEGORIES. The dimension change, login and respawn
 * handlers each confirm the player is in the dimension and then call teleportToFortificationSpawn.
 * That method holds the shared steps. No state changes at run time; the class keeps only
 * constants.
 */
package com.jalviren.array.world;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BrokenArray – Custom Fortification Spawn
 *
 * Fortification does NOT spawn naturally at all.
 * No mobs of any kind can appear — hostile, passive, ambient, water, misc.
 * Players entering, logging in or respawning in the dimension are moved to its fixed spawn point.
 */
@EventBusSubscriber(modid = "brokenarray")
public class FortificationSpawnHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(FortificationSpawnHandler.class);

    /**
     * Block position of the arrival point; the teleport adds 0.5 to x and z, so players stand at
     * the block's centre, (49.5, -58, -15.5).
     */
    private static final BlockPos FORTIFICATION_SPAWN = new BlockPos(49, -58, -15);

    public static final ResourceKey<Level> FORTIFICATION = ResourceKey.create(
            Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("brokenarray", "fortification")
    );

    /**
     * Category lookup for the placement check; an entity whose category is not in this set passes
     * the check even during natural spawning.
     */
    private static final java.util.Set<MobCategory> BLOCKED_CATEGORIES = EnumSet.of(
            MobCategory.MONSTER,
            MobCategory.CREATURE,
            MobCategory.AMBIENT,
            MobCategory.AXOLOTLS,
            MobCategory.UNDERGROUND_WATER_CREATURE,
            MobCategory.WATER_CREATURE,
            MobCategory.WATER_AMBIENT,
            MobCategory.MISC   // ← Iron Golem, Snow Golem — blocked
    );

    // ─── Block ALL natural random spawning ────────────────────────────────────

    @SubscribeEvent
    public static void onSpawnPlacementCheck(MobSpawnEvent.SpawnPlacementCheck event) {
        // Client-side levels are skipped, so the result is only set on the server.
        if (!(event.getLevel() instanceof ServerLevel sl)) return;
        if (!sl.dimension().equals(FORTIFICATION)) return;

        // Allow spawner / summon / command / triggered only
        MobSpawnType type = event.getSpawnType();
        // These spawn types return before setResult is reached, so their placement check keeps the
        // result it already had.
        if (type == MobSpawnType.SPAWNER
            || type == MobSpawnType.COMMAND
            || type == MobSpawnType.MOB_SUMMONED
            || type == MobSpawnType.TRIGGERED) return;

        // Block all other entity spawns
        if (BLOCKED_CATEGORIES.contains(event.getEntityType().getCategory())) {
            // FAIL denies this placement attempt; other results are left untouched for categories
            // outside the set.
            event.setResult(MobSpawnEvent.SpawnPlacementCheck.Result.FAIL);
        }
    }

    // ─── Teleport on dimension change / login / respawn ───────────────────────

    @SubscribeEvent
    public static void onPlayerChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Only the destination is checked, so leaving the dimension never triggers a teleport.
        if (!event.getTo().equals(FORTIFICATION)) return;
        teleportToFortificationSpawn(event.getEntity());
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        Player player = event.getEntity();
        // A player whose saved position is in the dimension is moved to the spawn point on every
        // login, not only the first.
        if (!player.level().dimension().equals(FORTIFICATION)) return;
        teleportToFortificationSpawn(player);
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        Player player = event.getEntity();
        if (!player.level().dimension().equals(FORTIFICATION)) return;
        teleportToFortificationSpawn(player);
    }

    // ─── Shared teleport ──────────────────────────────────────────────────────

    private static void teleportToFortificationSpawn(Player playerEntity) {
        // Only server players can be teleported here; any other Player returns without effect.
        if (!(playerEntity instanceof ServerPlayer player)) return;
        if (player.getServer() == null) return;

        // getLevel returns null when the server has no level under this key, and the method then
        // does nothing.
        ServerLevel level = player.getServer().getLevel(FORTIFICATION);
        if (level == null) return;

        // The empty relative-movement set makes all three coordinates absolute, while the current
        // yaw and pitch are passed back so the view direction is kept.
        player.teleportTo(
                level,
                FORTIFICATION_SPAWN.getX() + 0.5,
                FORTIFICATION_SPAWN.getY(),
                FORTIFICATION_SPAWN.getZ() + 0.5,
                java.util.Set.of(),
                player.getYRot(),
                player.getXRot()
        );

        LOGGER.info("[BrokenArray] Teleported {} to Fortification spawn at {}.",
                player.getName().getString(), FORTIFICATION_SPAWN);
    }
}
