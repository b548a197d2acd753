/*
 * Builds and guards a boss arena in a custom dimension, and routes players after a boss fight.
 * When the Void loads, onLevelLoad reads five NBT pieces off the server thread, places them on the
 * server thread, then spawns the boss once; later loads only respawn a missing boss. Entity join
 * and leave events keep one loaded boss at a time and maintain a bossAlive flag, while
 * onPlayerDiedToExecVoid queues dead players and spawns a new boss once no fighting player
 * remains. Respawn and login events then consume those queues to teleport players. Persistent
 * state lives in VoidSavedData under PLACED_KEY.
 */
package com.jalviren.array.world;

import com.jalviren.array.entity.ExecVoidEntity;
import com.jalviren.array.entity.ModEntities;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.zip.GZIPInputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Places the Void arena from bundled NBT pieces the first time the Void dimension loads,
 * and manages the ExecVoid boss lifecycle and player respawn teleports.
 *
 *   - The boss is never allowed to exist twice (checked on join and before spawning)
 *   - Players who died to the boss are sent back to the overworld spawn
 */
@EventBusSubscriber(modid = "brokenarray")
public class VoidDimensionStructure {

    private static final Logger LOGGER = LoggerFactory.getLogger(VoidDimensionStructure.class);

    /**
     * Doubles as the saved-data file name for VoidSavedData and as the tag key of its placed flag.
     */
    private static final String PLACED_KEY = "VoidStructurePlaced";
    private static final String DEFEATED_KEY = "ExecVoidDefeated";

    /**
     * Static and not saved, so it is shared by all levels and reset on restart. It stops a second
     * load event from starting another placement while the async one runs; both the end of
     * placement and the exceptionally handler clear it.
     */
    private static boolean placementInProgress = false;

    public static final ResourceKey<Level> VOID_DIMENSION_KEY = ResourceKey.create(
            Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("brokenarray", "the_void")
    );

    /**
     * Used with 0.5 added on X and Z in spawnBoss; block (11, 25) lies in chunk (0, 1), inside the
     * forced chunk range.
     */
    private static final BlockPos BOSS_SPAWN = new BlockPos(11, -47, 25);
    /**
     * Used with 0.5 added on X and Z, so a player lands at (-56.5, -48, 29.5), in chunk (-4, 1).
     */
    public static final BlockPos PLAYER_SPAWN = new BlockPos(-57, -48, 29);

    /**
     * Each row is name, x, y, z: the name selects an .nbt resource and the three ints are the
     * placement origin. They are read back by index and cast, so the column order must not change,
     * and the template list in onLevelLoad keeps this row order.
     */
    private static final Object[][] PIECES = {
            {"arena_1",    20, -51,  35},
            {"arena_2",    20, -51, -10},
            {"arena_3",   -25, -51,  35},
            {"arena_4",   -25, -51, -10},
            {"arena_5",   -64, -51,  17},
    };

    /**
     * Inclusive chunk bounds: 9 columns (-5..3) by 7 rows (-2..4) give 63 chunks, spanning block X
     * -80 to 63 and Z -32 to 79, which holds every piece origin and both spawn points.
     */
    private static final int CHUNK_MIN_X = -5;
    private static final int CHUNK_MAX_X = 3;
    private static final int CHUNK_MIN_Z = -2;
    private static final int CHUNK_MAX_Z = 4;

    /**
     * Every boss lookup searches this box, but only loaded entities are found, which is why the
     * saved bossAlive flag is also consulted.
     */
    private static final AABB ARENA_BOX = new AABB(
            -1000, -64, -1000,
             1000, 320,  1000
    );

    private static boolean isVoidDimension(ServerLevel level) {
        return level.dimension().equals(VOID_DIMENSION_KEY);
    }

    private static ServerLevel getVoidLevel(MinecraftServer server) {
        // Returns null when the server has no Void level; scheduleRespawnTeleport logs and stops
        // in that case.
        return server.getLevel(VOID_DIMENSION_KEY);
    }

    // ================================================================
    // BOSS DUPLICATION PREVENTION
    // ================================================================

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Cancels a boss joining while another live one is loaded in the box, otherwise records
        // the boss as alive. The joining boss is excluded from the search so it never counts
        // itself.
        if (event.getLevel().isClientSide()) return;
        if (!(event.getEntity() instanceof ExecVoidEntity newBoss)) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        List<ExecVoidEntity> existing = level.getEntitiesOfClass(
                ExecVoidEntity.class, ARENA_BOX,
                e -> e.isAlive() && !e.isRemoved() && e != newBoss
        );

        if (!existing.isEmpty()) {
            // A canceled join keeps the entity out of the level, so the saved flag is left
            // untouched.
            event.setCanceled(true);
            LOGGER.warn("[BrokenArray] Blocked duplicate ExecVoid from joining level ({} already exist).",
                    existing.size());
            return;
        }

        // Also runs for a boss reloaded from a saved chunk, so bossAlive becomes true again on any
        // accepted join, stored in whichever level the boss joined.
        VoidSavedData data = level.getDataStorage().computeIfAbsent(
                VoidSavedData.factory(), PLACED_KEY);
        data.setBossAlive(true);
        data.setDirty();
    }

    @SubscribeEvent
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        if (!(event.getEntity() instanceof ExecVoidEntity)) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        ExecVoidEntity leaving = (ExecVoidEntity) event.getEntity();

        // This event fires on any removal from the level, not only death. Unloads keep the boss
        // saved in its chunk, so they leave bossAlive set; defeat is recorded separately by
        // markExecVoidDefeated.
        Entity.RemovalReason reason = leaving.getRemovalReason();
        if (reason == Entity.RemovalReason.UNLOADED_TO_CHUNK
                || reason == Entity.RemovalReason.UNLOADED_WITH_PLAYER) return;
        // Other reasons, such as killed or discarded, clear the flag only when no other live boss
        // is loaded, so discarding duplicates in killDuplicates leaves the flag set for the
        // survivor.
        List<ExecVoidEntity> remaining = level.getEntitiesOfClass(
                ExecVoidEntity.class, ARENA_BOX,
                e -> e.isAlive() && !e.isRemoved() && e != leaving
        );

        if (remaining.isEmpty()) {
            VoidSavedData data = level.getDataStorage().computeIfAbsent(
                    VoidSavedData.factory(), PLACED_KEY);
            data.setBossAlive(false);
            data.setDirty();
        }
    }

    // ================================================================
    // DEFEAT TRACKING
    // ================================================================

    public static void markExecVoidDefeated(ServerLevel level) {
        // Nothing in this class sets defeated back to false, and onLevelLoad and
        // onPlayerDiedToExecVoid stop early once it is set.
        VoidSavedData data = level.getDataStorage().computeIfAbsent(
                VoidSavedData.factory(), PLACED_KEY);
        data.setDefeated(true);
        data.setBossAlive(false);
        data.setDirty();
        LOGGER.info("[BrokenArray] ExecVoid marked as DEFEATED.");
    }

    public static boolean isExecVoidDefeated(ServerLevel level) {
        VoidSavedData data = level.getDataStorage().computeIfAbsent(
                VoidSavedData.factory(), PLACED_KEY);
        return data.isDefeated();
    }

    // ================================================================
    // DEATH → RESPAWN IN OVERWORLD
    // ================================================================

    public static void onPlayerDiedToExecVoid(ServerLevel level, ServerPlayer deadPlayer) {
        // After defeat no one is queued and no boss is spawned, so scheduleRespawnTeleport finds
        // nothing for this player.
        if (isExecVoidDefeated(level)) {
            LOGGER.info("[BrokenArray] ExecVoid already defeated — no respawn.");
            return;
        }

        VoidSavedData data = level.getDataStorage().computeIfAbsent(
                VoidSavedData.factory(), PLACED_KEY);

        // Queued before the living check, so every victim goes to the overworld spawn on respawn
        // even while others fight on; a null player only triggers the reset check.
        if (deadPlayer != null) {
            data.addPendingOverworldRespawn(deadPlayer.getUUID());
            data.setDirty();
            LOGGER.info("[BrokenArray] Marked {} for OVERWORLD respawn.", deadPlayer.getName().getString());
        }

        // Spectators and creative players are not counted, so a fight with only those left still
        // counts as a wipe and resets the boss.
        List<ServerPlayer> livingPlayers = level.players().stream()
                .filter(p -> p.isAlive() && !p.isSpectator() && !p.isCreative())
                .toList();

        if (!livingPlayers.isEmpty()) {
            LOGGER.info("[BrokenArray] Player died but {} player(s) still alive in the Void — no boss reset.", livingPlayers.size());
            return;
        }

        LOGGER.info("[BrokenArray] All players dead — respawning ExecVoid.");
        // Saved so that a boss respawned by a later level load is also flagged as a return.
        data.setPlayerDiedBefore(true);
        data.setDirty();
        // spawnBoss does nothing if a live boss is loaded or bossAlive is still set, so this only
        // replaces a boss that is gone.
        spawnBoss(level, true);
    }

    // ================================================================
    // PLAYER RESPAWN / LOGIN TELEPORT
    // ================================================================

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.getServer() == null) return;
        // isEndConquered is true when leaving the End through its exit portal; that case skips the
        // queues.
        if (event.isEndConquered()) return;

        scheduleRespawnTeleport(player);
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.getServer() == null) return;

        // Login also checks the queues, so a player still queued from a death before logging out
        // is moved on the next join.
        scheduleRespawnTeleport(player);
    }

    /**
     * Both queues live in the Void level's saved data, so nothing happens while that level is
     * absent. The overworld queue is checked first and returns, so a player in both sets gets the
     * overworld teleport and keeps the Void entry for a later respawn or login.
     */
    private static void scheduleRespawnTeleport(ServerPlayer player) {
        ServerLevel voidLevel = getVoidLevel(player.getServer());
        if (voidLevel == null) {
            LOGGER.warn("[BrokenArray] Void dimension not loaded — cannot process respawn for {}.",
                    player.getName().getString());
            return;
        }

        VoidSavedData data = voidLevel.getDataStorage().computeIfAbsent(
                VoidSavedData.factory(), PLACED_KEY);

        // The entry is removed before the teleport task runs, so a repeated event cannot queue a
        // second teleport.
        if (data.consumePendingOverworldRespawn(player.getUUID())) {
            data.setDirty();
            final ServerLevel overworld = player.getServer().overworld();
            if (overworld == null) {
                LOGGER.error("[BrokenArray] Overworld not available!");
                return;
            }
            
            player.getServer().execute(() -> {
                BlockPos spawn = overworld.getSharedSpawnPos();
                // The MOTION_BLOCKING heightmap gives the Y just above the highest solid or liquid
                // block in the spawn column, so the player lands on top of terrain rather than at
                // the stored spawn height.
                int safeY = overworld.getHeight(
                        Heightmap.Types.MOTION_BLOCKING,
                        spawn.getX(), spawn.getZ());
                // Adding 0.5 centers the player on the spawn block; the empty set makes all
                // coordinates absolute, and yaw and pitch are reset to 0.
                player.teleportTo(overworld,
                        spawn.getX() + 0.5,
                        safeY,
                        spawn.getZ() + 0.5,
                        Set.of(), 0, 0);
                LOGGER.info("[BrokenArray] Force-teleported {} to OVERWORLD spawn at ({}, {}, {}).",
                        player.getName().getString(), spawn.getX(), safeY, spawn.getZ());
            });
            return;
        }

        if (data.consumePendingRespawn(player.getUUID())) {
            data.setDirty();
            player.getServer().execute(() -> {
                double x = PLAYER_SPAWN.getX() + 0.5;
                double y = PLAYER_SPAWN.getY();
                double z = PLAYER_SPAWN.getZ() + 0.5;

                // Within the Void the same-level teleportTo moves the player and
                // connection.teleport sends the new position to the client; from another dimension
                // the level-changing overload is used and keeps the current facing.
                if (player.level().dimension().equals(VOID_DIMENSION_KEY)) {
                    player.teleportTo(x, y, z);
                    player.connection.teleport(x, y, z, player.getYRot(), player.getXRot());
                } else {
                    player.teleportTo(voidLevel, x, y, z, Set.of(), player.getYRot(), player.getXRot());
                }
                LOGGER.info("[BrokenArray] Teleported {} to PLAYER_SPAWN {} in the Void.", 
                    player.getName().getString(), PLAYER_SPAWN);
            });
        }
    }

    // ================================================================
    // BOSS LIFECYCLE
    // ================================================================

    private static boolean isExecVoidAlive(ServerLevel level) {
        // True if a live boss is loaded in the box, else whatever the saved flag says, which
        // covers a boss saved in a chunk that is not loaded.
        List<ExecVoidEntity> existing = level.getEntitiesOfClass(
                ExecVoidEntity.class, ARENA_BOX,
                e -> e.isAlive() && !e.isRemoved()
        );
        if (!existing.isEmpty()) return true;

        VoidSavedData data = level.getDataStorage().computeIfAbsent(
                VoidSavedData.factory(), PLACED_KEY);
        return data.isBossAlive();
    }

    /**
     * Keeps the first boss in the lookup's order and discards the rest; with 3 found, 2 are
     * discarded. Each discard fires the leave event, which keeps bossAlive set because one boss
     * remains.
     */
    private static void killDuplicates(ServerLevel level) {
        List<ExecVoidEntity> all = level.getEntitiesOfClass(
                ExecVoidEntity.class, ARENA_BOX,
                e -> e.isAlive() && !e.isRemoved()
        );
        if (all.size() <= 1) return;

        LOGGER.warn("[BrokenArray] Found {} ExecVoids — killing {} duplicates.", all.size(), all.size() - 1);
        for (int i = 1; i < all.size(); i++) {
            all.get(i).discard();
        }
    }

    @SubscribeEvent
    public static void onLevelLoad(LevelEvent.Load event) {
        // Acts only on the Void level. Order matters: duplicates are removed first, then defeat, a
        // running placement and the placed flag are checked, and only a first load reaches the
        // async path.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!isVoidDimension(level)) return;

        LOGGER.info("[BrokenArray] === The Void dimension loaded ===");
        killDuplicates(level);

        if (isExecVoidDefeated(level)) {
            LOGGER.info("[BrokenArray] ExecVoid defeated — nothing to do.");
            return;
        }

        if (placementInProgress) {
            LOGGER.info("[BrokenArray] Placement already in progress.");
            return;
        }

        boolean alreadyPlaced = hasStructureBeenPlaced(level);

        if (alreadyPlaced) {
            LOGGER.info("[BrokenArray] Structure already placed.");
            if (isExecVoidAlive(level)) {
                LOGGER.info("[BrokenArray] ExecVoid already alive.");
                return;
            }
            LOGGER.info("[BrokenArray] ExecVoid missing — respawning.");
            VoidSavedData data = level.getDataStorage().computeIfAbsent(
                    VoidSavedData.factory(), PLACED_KEY);
            // The return flag reflects whether a full wipe happened earlier, so that mark survives
            // restarts.
            spawnBoss(level, data.hasPlayerDiedBefore());
            return;
        }

        LOGGER.info("[BrokenArray] First time — loading Void NBT...");
        placementInProgress = true;

        // With no executor given, supplyAsync runs on the common fork-join pool, keeping file and
        // NBT work off the server thread. The list holds one entry per PIECES row, null for any
        // piece that failed.
        CompletableFuture.supplyAsync(() -> {
            List<StructureTemplate> templates = new ArrayList<>();
            for (Object[] piece : PIECES) {
                String pieceName = (String) piece[0];
                StructureTemplate t = loadTemplateFromResources(level, pieceName);
                templates.add(t);
            }
            return templates;
        }).thenAcceptAsync(templates -> StructurePlacementScheduler.schedule(20, () -> {
            LOGGER.info("[BrokenArray] Placing Void arena...");
            // Forcing the 63 chunks keeps them loaded while the pieces are written; on success
            // they stay forced, on failure they are released.
            forceLoadStructureChunks(level, true);

            StructurePlaceSettings settings = new StructurePlaceSettings();
            int ok = 0, fail = 0;

            for (int i = 0; i < PIECES.length; i++) {
                StructureTemplate t = templates.get(i);
                if (t == null) {
                    fail++;
                    continue;
                }
                int x = (Integer) PIECES[i][1];
                int y = (Integer) PIECES[i][2];
                int z = (Integer) PIECES[i][3];
                BlockPos origin = new BlockPos(x, y, z);
                // The origin serves as both position and pivot; 3 is the standard update-flag
                // value that notifies neighbors and sends the changes to clients.
                t.placeInWorld(level, origin, origin, settings, level.random, 3);
                ok++;
            }

            // One missing piece leaves the placed flag unset, so the next load of the dimension
            // loads and places all five pieces again, including those placed now.
            if (fail == 0) {
                // isExecVoidAlive also reads bossAlive, so a boss already recorded is not spawned
                // a second time.
                if (!isExecVoidAlive(level)) {
                    spawnBoss(level, false);
                }
                markStructurePlaced(level);
                // Marking the chunks unsaved makes the next world save write the placed blocks to
                // disk.
                saveStructureChunks(level);
            } else {
                forceLoadStructureChunks(level, false);
                LOGGER.error("[BrokenArray] Void placement failed.");
            }

            placementInProgress = false;

        }), level.getServer()).exceptionally(ex -> {
            // Catches failures from template loading or the hand-off to the scheduler; clearing
            // the flag lets a later load try again.
            LOGGER.error("[BrokenArray] Void structure async error.", ex);
            placementInProgress = false;
            return null;
        });
    }

    /**
     * Two guards must both pass: no live boss loaded in the box, and the saved bossAlive flag
     * unset. isReturn reaches the boss only through setPlayerReturning.
     */
    private static void spawnBoss(ServerLevel level, boolean isReturn) {
        List<ExecVoidEntity> existing = level.getEntitiesOfClass(
                ExecVoidEntity.class, ARENA_BOX,
                e -> e.isAlive() && !e.isRemoved()
        );
        if (!existing.isEmpty()) {
            LOGGER.warn("[BrokenArray] spawnBoss: {} ExecVoid(s) already exist — aborting.", existing.size());
            return;
        }

        VoidSavedData data = level.getDataStorage().computeIfAbsent(
                VoidSavedData.factory(), PLACED_KEY);

        if (data.isBossAlive()) {
            LOGGER.warn("[BrokenArray] spawnBoss: saved data says boss alive — aborting.");
            return;
        }

        try {
            ExecVoidEntity boss = ModEntities.EXEC_VOID.get().create(level);
            if (boss == null) {
                LOGGER.error("[BrokenArray] Failed to create ExecVoidEntity.");
                return;
            }

            boss.moveTo(BOSS_SPAWN.getX() + 0.5, BOSS_SPAWN.getY(), BOSS_SPAWN.getZ() + 0.5, 0, 0);
            // Marks the mob as persistent so it is not despawned for being far from players.
            boss.setPersistenceRequired();

            if (isReturn) {
                boss.setPlayerReturning(true);
            }

            // The flag is set before addFreshEntity; the join event then sets it again, and the
            // catch block clears it if creating or adding throws.
            data.setBossAlive(true);
            data.setDirty();

            level.addFreshEntity(boss);

            LOGGER.info("[BrokenArray] ExecVoid spawned at {}. {}",
                    BOSS_SPAWN, isReturn ? "[RETURN]" : "[FIRST TIME]");

        } catch (Exception e) {
            LOGGER.error("[BrokenArray] Exception spawning boss.", e);
            data.setBossAlive(false);
            data.setDirty();
        }
    }

    /**
     * Applies the same forced state to all 63 chunks in the inclusive range.
     */
    private static void forceLoadStructureChunks(ServerLevel level, boolean enable) {
        for (int cx = CHUNK_MIN_X; cx <= CHUNK_MAX_X; cx++)
            for (int cz = CHUNK_MIN_Z; cz <= CHUNK_MAX_Z; cz++)
                level.setChunkForced(cx, cz, enable);
    }

    private static void saveStructureChunks(ServerLevel level) {
        for (int cx = CHUNK_MIN_X; cx <= CHUNK_MAX_X; cx++)
            for (int cz = CHUNK_MIN_Z; cz <= CHUNK_MAX_Z; cz++) {
                LevelChunk chunk = level.getChunk(cx, cz);
                if (chunk != null) chunk.setUnsaved(true);
            }
    }

    /**
     * Returns null on a missing resource, a read error, unparseable bytes or a template that fails
     * to load; onLevelLoad counts each null as a failed piece.
     */
    private static StructureTemplate loadTemplateFromResources(ServerLevel level, String pieceName) {
        // The leading slash makes Class.getResourceAsStream resolve from the classpath root rather
        // than this class's package.
        String resourcePath = "/data/brokenarray/structures/the_void/" + pieceName + ".nbt";
        byte[] bytes;
        try (InputStream raw = VoidDimensionStructure.class.getResourceAsStream(resourcePath)) {
            if (raw == null) {
                LOGGER.error("[BrokenArray] NOT FOUND: {}", resourcePath);
                return null;
            }
            bytes = raw.readAllBytes();
        } catch (Exception e) {
            LOGGER.error("[BrokenArray] IO error: {}", resourcePath, e);
            return null;
        }

        CompoundTag tag = parseNbt(bytes, pieceName);
        if (tag == null) return null;

        try {
            StructureTemplate template = new StructureTemplate();
            // Block states in the tag are resolved through the level's block registry lookup.
            template.load(level.registryAccess().lookupOrThrow(Registries.BLOCK), tag);
            return template;
        } catch (Exception e) {
            LOGGER.error("[BrokenArray] Failed to build template: {}", pieceName, e);
            return null;
        }
    }

    // Tries gzip-compressed NBT first, then falls back to uncompressed NBT.
    private static CompoundTag parseNbt(byte[] bytes, String pieceName) {
        try (GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(bytes));
             DataInputStream dis = new DataInputStream(gz)) {
            // unlimitedHeap puts no size cap on the read.
            return NbtIo.read(dis, NbtAccounter.unlimitedHeap());
        } catch (Exception e1) {
            // Reached when the bytes are not gzip or the decompressed stream is not valid NBT; the
            // same byte array is read again from the start.
            try (DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes))) {
                return NbtIo.read(dis, NbtAccounter.unlimitedHeap());
            } catch (Exception e2) {
                LOGGER.error("[BrokenArray] Both parse attempts failed: {}", pieceName, e2);
                return null;
            }
        }
    }

    private static boolean hasStructureBeenPlaced(ServerLevel level) {
        VoidSavedData data = level.getDataStorage().computeIfAbsent(
                VoidSavedData.factory(), PLACED_KEY);
        return data.isPlaced();
    }

    private static void markStructurePlaced(ServerLevel level) {
        VoidSavedData data = level.getDataStorage().computeIfAbsent(
                VoidSavedData.factory(), PLACED_KEY);
        data.place();
        data.setDirty();
    }

    /**
     * Stored per level under PLACED_KEY; onLevelLoad and scheduleRespawnTeleport read the Void
     * level's copy, while the boss event handlers and markExecVoidDefeated use the copy of the
     * level passed to them.
     */
    public static class VoidSavedData extends SavedData {

        private boolean placed = false;
        private boolean defeated = false;
        private boolean playerDiedBefore = false;
        private boolean bossAlive = false;
        /**
         * UUIDs queued for a teleport to PLAYER_SPAWN in the Void; each entry is removed when
         * consumed.
         */
        private final Set<UUID> pendingRespawnPlayers = new HashSet<>();
        /**
         * UUIDs queued by onPlayerDiedToExecVoid for a teleport to the overworld spawn.
         */
        private final Set<UUID> pendingOverworldRespawn = new HashSet<>();

        /**
         * The first function creates empty data when no file exists; the second rebuilds it from
         * the tag written by save, with missing keys reading as false and missing lists as empty.
         * No data-fix type is supplied.
         */
        public static SavedData.Factory<VoidSavedData> factory() {
            return new SavedData.Factory<>(
                VoidSavedData::new,
                (tag, provider) -> {
                    VoidSavedData d = new VoidSavedData();
                    d.placed = tag.getBoolean(PLACED_KEY);
                    d.defeated = tag.getBoolean(DEFEATED_KEY);
                    d.playerDiedBefore = tag.getBoolean("PlayerDiedBefore");
                    d.bossAlive = tag.getBoolean("BossAlive");

                    // 8 is the NBT type id for strings, so only a list of string tags is read.
                    ListTag uuidList = tag.getList("PendingRespawns", 8);
                    for (int i = 0; i < uuidList.size(); i++) {
                        try {
                            // A malformed UUID string is dropped instead of failing the whole
                            // load.
                            d.pendingRespawnPlayers.add(UUID.fromString(uuidList.getString(i)));
                        } catch (IllegalArgumentException e) { /* skip */ }
                    }

                    ListTag owList = tag.getList("PendingOverworldRespawns", 8);
                    for (int i = 0; i < owList.size(); i++) {
                        try {
                            d.pendingOverworldRespawn.add(UUID.fromString(owList.getString(i)));
                        } catch (IllegalArgumentException e) { /* skip */ }
                    }

                    return d;
                },
                null
            );
        }

        public void addPendingRespawn(UUID uuid) { pendingRespawnPlayers.add(uuid); }
        /**
         * Returns true only when the UUID was queued, and removes it, so each entry triggers at
         * most one teleport.
         */
        public boolean consumePendingRespawn(UUID uuid) { return pendingRespawnPlayers.remove(uuid); }
        public boolean hasPendingRespawn(UUID uuid) { return pendingRespawnPlayers.contains(uuid); }
        public void addPendingOverworldRespawn(UUID uuid) { pendingOverworldRespawn.add(uuid); }
        public boolean consumePendingOverworldRespawn(UUID uuid) { return pendingOverworldRespawn.remove(uuid); }
        public void place() { this.placed = true; }
        public boolean isPlaced() { return placed; }
        public void setDefeated(boolean value) { this.defeated = value; }
        public boolean isDefeated() { return defeated; }
        public void setPlayerDiedBefore(boolean val) { this.playerDiedBefore = val; }
        public boolean hasPlayerDiedBefore() { return playerDiedBefore; }
        public void setBossAlive(boolean val) { this.bossAlive = val; }
        public boolean isBossAlive() { return bossAlive; }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
            // Keys and list names must match the factory's deserializer exactly, or values read
            // back as false or empty.
            tag.putBoolean(PLACED_KEY, placed);
            tag.putBoolean(DEFEATED_KEY, defeated);
            tag.putBoolean("PlayerDiedBefore", playerDiedBefore);
            tag.putBoolean("BossAlive", bossAlive);

            // Set order is not kept, which is harmless because the lists are read back into sets.
            ListTag uuidList = new ListTag();
            for (UUID uuid : pendingRespawnPlayers) uuidList.add(StringTag.valueOf(uuid.toString()));
            tag.put("PendingRespawns", uuidList);

            ListTag owList = new ListTag();
            for (UUID uuid : pendingOverworldRespawn) owList.add(StringTag.valueOf(uuid.toString()));
            tag.put("PendingOverworldRespawns", owList);

            return tag;
        }
    }
}
