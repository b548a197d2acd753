/*
 * Schedules, tracks and removes the mod's special mobs in the overworld, and registers
 * natural-spawn rules for the mod's entity types. Each server tick of the overworld runs
 * onLevelTick, which advances per-feature counters and calls the Ansky, Stellan, Vexorath and
 * deferred-spawn routines, each at its own interval. All state lives in static fields shared by
 * the event handlers and the tick routines. A server-side level load resets that state, and the
 * join and leave handlers keep the alive flag and the UUID-to-time maps in step with entities as
 * they are added or removed. Ansky is tied to the night of every fifth day and Stellan spawns are
 * spread across each night. Each tracked mob is discarded after a fixed lifetime, and Ansky and
 * Stellan are also cleared by day.
 */
package com.jalviren.array.world;

import com.jalviren.array.Config;
import com.jalviren.array.entity.AnskyEntity;
import com.jalviren.array.entity.ModEntities;
import com.jalviren.array.entity.StellanEntity;
import com.jalviren.array.entity.VexorathEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public class ModSpawns {

    private static final long TICKS_PER_DAY        = 24_000L;
    /**
     * Time of day from which the day counts as night, up to the day's end at 24000; both the Ansky
     * and the Stellan logic use this boundary.
     */
    private static final long NIGHT_START_TICK     = 13_000L;
    /**
     * Ansky may only spawn in the first 40 ticks of night; because the check runs every 20 ticks
     * this usually gives two chances, and lastAnskySpawnDay limits each day to one attempt.
     */
    private static final long NIGHT_WINDOW_TICKS   = 40L;
    /**
     * A day numbered from 1 (dayNum + 1) is an Ansky day when it is divisible by 5, so day times
     * 96000 to 119999 (day 5) qualify, and that night begins at 109000.
     */
    private static final int  ANSKY_DAY_INTERVAL   = 5;
    /**
     * Ansky lifetime, counted in overworld ticks only while at least one player is online (see
     * tickAnskyDespawn).
     */
    private static final long ANSKY_DESPAWN_TICKS  = 12_000L;
    /**
     * Together with SPAWN_MAX_RADIUS, bounds the ring around the centre, 40 to 60 blocks
     * horizontally, in which Ansky spawn spots are sought.
     */
    private static final double SPAWN_MIN_RADIUS   = 40.0D;
    private static final double SPAWN_MAX_RADIUS   = 60.0D;
    private static final int  SPAWN_ATTEMPTS       = 10;
    /**
     * Box covering x and z from -30000 to 30000 and heights -64 to 320, passed to
     * getEntitiesOfClass to gather the loaded matching entities of a level; entities outside it
     * are not found.
     */
    private static final AABB WORLD_BOX = new AABB(-30000, -64, -30000, 30000, 320, 30000);

    /**
     * Day number of the last Ansky spawn attempt; it is set before the alive check, so each day is
     * handled at most once even when no spawn happens.
     */
    private static long lastAnskySpawnDay = -1L;
    /**
     * Set when an Ansky joins or is spawned, and cleared when any Ansky leaves a level; it gates
     * both new spawns and pending spawns.
     */
    private static boolean anskyAlive = false;
    /**
     * False after each load, so the first tickAnskyDespawn call rebuilds anskyAliveTicks from the
     * Ansky entities already loaded.
     */
    private static boolean anskyTimesRebuilt = false;

    private static int anskySpawnCheckTimer     = 0;
    /**
     * Per-Ansky elapsed alive ticks, used as the despawn clock; the value is pushed to the entity
     * periodically and read back from it on join and on rebuild.
     */
    private static final Map<UUID, Long> anskyAliveTicks = new HashMap<>();
    /**
     * UUIDs of players owed an Ansky spawn because they were outside the overworld on an Ansky
     * night; while the set is non-empty, sleep is blocked.
     */
    private static final Set<UUID> pendingAnskySpawn     = new HashSet<>();
    private static int  anskyNbtSyncTimer      = 0;
    private static final int ANSKY_NBT_SYNC_INTERVAL = 20;

    private static int  anskyDaytimeDespawnTimer = 0;
    private static final int ANSKY_DAYTIME_CHECK_INTERVAL = 40;

    /**
     * With the 11000-tick night below, spacing is 11000 / 3 = 3666 game ticks (integer division)
     * between spawns.
     */
    private static final int    STELLAN_SPAWNS_PER_NIGHT     = 3;
    /**
     * Cap on loaded Stellans summed across all levels; no Stellan spawns while 10 or more exist.
     */
    private static final int    STELLAN_MAX_ALIVE             = 10;
    private static final long   STELLAN_DESPAWN_TICKS         = 12_000L;
    private static final long   STELLAN_NIGHT_DURATION        = 11_000L;
    private static final long   STELLAN_SPAWN_INTERVAL        = STELLAN_NIGHT_DURATION / STELLAN_SPAWNS_PER_NIGHT;
    private static long lastStellanSpawnDay      = -1L;
    private static int  stellanSpawnsThisNight   = 0;
    private static long lastStellanSpawnTick     = -1L;
    private static int  stellanSpawnCheckTimer   = 0;
    private static int  stellanDaytimeDespawnTimer = 0;
    private static final int STELLAN_DAYTIME_CHECK_INTERVAL = 20;
    /**
     * Maps a Stellan UUID to the game time it was spawned; entries come only from
     * tickStellanSpawn, so other Stellans are removed only by the daytime sweep.
     */
    private static final Map<UUID, Long> stellanSpawnTimes  = new HashMap<>();

    private static final long VEXORATH_DESPAWN_TICKS = 18_000L;
    /**
     * Maps a Vexorath UUID to its start game time, from registerVexorathSpawn or from joining a
     * level; the entity is discarded 18000 game ticks later.
     */
    private static final Map<UUID, Long> vexorathSpawnTimes = new HashMap<>();
    private static int vexorathDespawnTimer = 0;
    private static final int VEXORATH_DESPAWN_CHECK_INTERVAL = 100;

    private static final List<Player> cachedPlayers = new ArrayList<>();
    private static int playerCacheTimer = 0;
    private static final int PLAYER_CACHE_TTL = 100;

    private static int deferredSpawnCheckTimer = 0;
    private static final int DEFERRED_CHECK_INTERVAL = 20;

    private static boolean sleepBlockedThisNight = false;

    /**
     * A value set here lasts only until the next overworld tick, when tickSleepBlock recomputes
     * the flag.
     */
    public static void setSleepBlocked(boolean blocked)  { sleepBlockedThisNight = blocked; }
    public static boolean isSleepBlocked()               { return sleepBlockedThisNight; }
    /**
     * Overwrites any earlier start time for this UUID, unlike the join handler, which keeps an
     * existing entry.
     */
    public static void registerVexorathSpawn(UUID uid, long gameTime) { vexorathSpawnTimes.put(uid, gameTime); }

    /**
     * Spawn placement registration is a mod-bus event, so it is handled here, apart from the
     * game-bus handlers.
     */
    @EventBusSubscriber(modid = "brokenarray", bus = EventBusSubscriber.Bus.MOD)
    public static class ModBusEvents {
        @SubscribeEvent
        public static void onRegisterSpawnPlacements(RegisterSpawnPlacementsEvent event) {
            // Replaces the placement of CONVEX_MINESHAFT_STALK so its natural spawns are checked
            // by convexSpawnRule, on the ground, using the motion-blocking heightmap that ignores
            // leaves.
            event.register(ModEntities.CONVEX_MINESHAFT_STALK.get(), SpawnPlacementTypes.ON_GROUND,
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, ModSpawns::convexSpawnRule,
                    RegisterSpawnPlacementsEvent.Operation.REPLACE);
            // These entities never spawn naturally
            for (Object[] entry : new Object[][]{
                    {ModEntities.PACK.get()},{ModEntities.FREQUENCY.get()},{ModEntities.BROADCAST.get()},
                    {ModEntities.ATLAS_COW.get()},{ModEntities.ATLAS_HORSE.get()},{ModEntities.ATLAS_PIG.get()},
                    {ModEntities.ATLAS_SHEEP.get()},{ModEntities.ATLAS_VILLAGER.get()},{ModEntities.ATLAS_ZOMBIE.get()},
                    {ModEntities.ATLAS_SKELETON.get()},{ModEntities.ATLAS_CREEPER.get()}}) {
                // The Object[][] literal loses the element types, so each entry is cast back; the
                // unchecked cast requires every listed type to be a Monster type.
                @SuppressWarnings("unchecked")
                EntityType<? extends Monster> type = (EntityType<? extends Monster>) entry[0];
                event.register(type, SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        ModSpawns::alwaysFalseSpawnRule, RegisterSpawnPlacementsEvent.Operation.REPLACE);
            }
        }
    }

    @EventBusSubscriber(modid = "brokenarray", bus = EventBusSubscriber.Bus.GAME)
    public static class ForgeBusEvents {

        @SubscribeEvent
        public static void onWorldLoad(LevelEvent.Load event) {
            // All spawn state is static and would otherwise carry over between worlds in the same
            // process, so every server-side level load resets it.
            if (event.getLevel().isClientSide()) return;
            // Day markers return to -1 so that the first Ansky and Stellan checks after a load
            // treat the current day as new.
            lastAnskySpawnDay = -1L; lastStellanSpawnDay = -1L; lastStellanSpawnTick = -1L;
            stellanSpawnsThisNight = 0; anskySpawnCheckTimer = 0; stellanSpawnCheckTimer = 0;
            stellanDaytimeDespawnTimer = 0; anskyDaytimeDespawnTimer = 0;
            deferredSpawnCheckTimer = 0; playerCacheTimer = 0; vexorathDespawnTimer = 0;
            sleepBlockedThisNight = false; anskyAlive = false; anskyTimesRebuilt = false;
            anskyNbtSyncTimer = 0; cachedPlayers.clear(); pendingAnskySpawn.clear();
            stellanSpawnTimes.clear(); anskyAliveTicks.clear(); vexorathSpawnTimes.clear();
        }

        /**
         * Any Ansky leaving a level, including by chunk unload or discard, clears anskyAlive, but
         * its anskyAliveTicks entry stays until despawn. A leaving Vexorath loses its timer and,
         * if it rejoins, is timed again from that join.
         */
        @SubscribeEvent
        public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
            if (event.getLevel().isClientSide()) return;
            UUID uid = event.getEntity().getUUID();
            if (event.getEntity() instanceof AnskyEntity) { anskyAlive = false; }
            else if (event.getEntity() instanceof VexorathEntity) { vexorathSpawnTimes.remove(uid); }
        }

        /**
         * Restores tracking for entities that are added or loaded: an Ansky takes its counter from
         * the entity's own value unless it is already tracked, and a Vexorath starts its timer at
         * the current game time unless it is already registered.
         */
        @SubscribeEvent
        public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
            if (event.getLevel().isClientSide()) return;
            if (event.getEntity() instanceof AnskyEntity ansky) {
                anskyAlive = true;
                anskyAliveTicks.putIfAbsent(ansky.getUUID(), ansky.getElapsedAliveTicks());
            }
            if (event.getEntity() instanceof VexorathEntity && event.getLevel() instanceof ServerLevel sl)
                vexorathSpawnTimes.putIfAbsent(event.getEntity().getUUID(), sl.getGameTime());
        }

        /**
         * When a player arrives in the overworld owing an Ansky and none is alive, the spawn is
         * tried at once and the player stays pending if it fails; if an Ansky is already alive,
         * the player's pending entry is dropped.
         */
        @SubscribeEvent
        public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
            if (!(event.getEntity() instanceof ServerPlayer sp)) return;
            if (!event.getTo().equals(Level.OVERWORLD)) return;
            ServerLevel overworld = sp.getServer().overworld();
            if (overworld == null) return;
            if (pendingAnskySpawn.contains(sp.getUUID()) && !anskyAlive) {
                if (trySpawnAnskyNearPlayer(overworld, sp)) pendingAnskySpawn.remove(sp.getUUID());
            } else if (anskyAlive) { pendingAnskySpawn.remove(sp.getUUID()); }
        }

        /**
         * The login check is queued with server.execute so it runs later on the server thread
         * rather than inside the login event, and the lambda re-checks that the player is still
         * alive and in the overworld.
         */
        @SubscribeEvent
        public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
            if (!(event.getEntity() instanceof ServerPlayer sp)) return;
            if (!sp.level().dimension().equals(Level.OVERWORLD)) return;
            ServerLevel overworld = sp.getServer().overworld();
            if (overworld == null) return;
            sp.getServer().execute(() -> {
                if (!sp.isAlive()) return;
                if (!sp.level().dimension().equals(Level.OVERWORLD)) return;
                if (pendingAnskySpawn.contains(sp.getUUID()) && !anskyAlive) {
                    if (trySpawnAnskyNearPlayer(overworld, sp)) pendingAnskySpawn.remove(sp.getUUID());
                }
            });
        }

        /**
         * Only the overworld tick drives spawning and despawning. Each counter runs its routine
         * once per interval, for example Ansky spawn checks every 20 ticks and Vexorath despawn
         * every 100, while sleep blocking and the Ansky and Stellan lifetime checks run every
         * tick.
         */
        @SubscribeEvent
        public static void onLevelTick(LevelTickEvent.Post event) {
            if (!(event.getLevel() instanceof ServerLevel level)) return;
            if (!level.dimension().equals(Level.OVERWORLD)) return;

            playerCacheTimer++;
            if (playerCacheTimer >= PLAYER_CACHE_TTL) { playerCacheTimer = 0; refreshPlayerCache(level); }

            tickSleepBlock(level);
            anskySpawnCheckTimer++;
            if (anskySpawnCheckTimer >= 20) { anskySpawnCheckTimer = 0; tickAnskySpawn(level); }

            anskyDaytimeDespawnTimer++;
            if (anskyDaytimeDespawnTimer >= ANSKY_DAYTIME_CHECK_INTERVAL) {
                anskyDaytimeDespawnTimer = 0; tickAnskyDaytimeDespawn(level);
            }
            // Runs every tick because each call advances every Ansky's alive counter by one.
            tickAnskyDespawn(level);

            stellanSpawnCheckTimer++;
            if (stellanSpawnCheckTimer >= 20) { stellanSpawnCheckTimer = 0; tickStellanSpawn(level); }

            stellanDaytimeDespawnTimer++;
            if (stellanDaytimeDespawnTimer >= STELLAN_DAYTIME_CHECK_INTERVAL) {
                stellanDaytimeDespawnTimer = 0; tickStellanDaytimeDespawn(level);
            }
            tickStellanDespawn(level);

            vexorathDespawnTimer++;
            if (vexorathDespawnTimer >= VEXORATH_DESPAWN_CHECK_INTERVAL) {
                vexorathDespawnTimer = 0; tickVexorathDespawn(level);
            }

            deferredSpawnCheckTimer++;
            if (deferredSpawnCheckTimer >= DEFERRED_CHECK_INTERVAL) {
                deferredSpawnCheckTimer = 0; tickDeferredSpawns(level);
            }
        }
    }

    /**
     * Example: day time 109500 gives dayNum 4, humanDay 5 and timeOfDay 13500, so it is an Ansky
     * night and sleep stays blocked until the day ends at 120000, or longer while any player is
     * pending.
     */
    private static void tickSleepBlock(ServerLevel level) {
        long total   = level.getDayTime();
        long dayNum  = total / TICKS_PER_DAY;
        long humanDay = dayNum + 1;
        long timeOfDay = total % TICKS_PER_DAY;
        boolean isNight = timeOfDay >= NIGHT_START_TICK;
        boolean anskyNight = isNight && (humanDay % ANSKY_DAY_INTERVAL == 0);
        sleepBlockedThisNight = anskyNight || !pendingAnskySpawn.isEmpty();
    }

    /**
     * Rebuilds the list from scratch, keeping only living, non-spectator players in this level.
     */
    private static void refreshPlayerCache(ServerLevel level) {
        cachedPlayers.clear();
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            if (player.level() == level && player.isAlive() && !player.isSpectator())
                cachedPlayers.add(player);
        }
    }

    /**
     * Attempts one Ansky per qualifying day, during day times 109000 to 109039 on days 5, 10, 15
     * and so on. It targets a random living non-spectator overworld player, and only when there is
     * none or the spawn fails are players in other dimensions queued.
     */
    private static void tickAnskySpawn(ServerLevel level) {
        long total = level.getDayTime();
        long dayNum = total / TICKS_PER_DAY;
        long timeOfDay = total % TICKS_PER_DAY;
        long humanDay = dayNum + 1;

        if (humanDay % ANSKY_DAY_INTERVAL != 0) return;
        if (timeOfDay < NIGHT_START_TICK || timeOfDay >= NIGHT_START_TICK + NIGHT_WINDOW_TICKS) return;
        // Because the day is marked before the alive check, an Ansky that is already alive uses up
        // that day's chance.
        if (lastAnskySpawnDay == dayNum) return;
        lastAnskySpawnDay = dayNum;

        if (anskyAlive) return;

        List<ServerPlayer> overworldPlayers = new ArrayList<>();
        List<ServerPlayer> otherPlayers = new ArrayList<>();
        for (ServerPlayer sp : level.getServer().getPlayerList().getPlayers()) {
            if (sp.isSpectator() || !sp.isAlive()) continue;
            if (sp.level().dimension().equals(Level.OVERWORLD)) overworldPlayers.add(sp);
            else otherPlayers.add(sp);
        }

        if (!overworldPlayers.isEmpty()) {
            ServerPlayer target = overworldPlayers.get(level.getRandom().nextInt(overworldPlayers.size()));
            if (trySpawnAnskyNearPlayer(level, target)) {
                pendingAnskySpawn.clear();
                return;
            }
        }

        // Players outside the overworld get the spawn once they return
        for (ServerPlayer sp : otherPlayers) pendingAnskySpawn.add(sp.getUUID());
    }

    /**
     * During the day (time of day below 13000) and only while anskyAlive is set, discards every
     * tracked Ansky in any level and drops each entry, whether or not its entity was found.
     */
    private static void tickAnskyDaytimeDespawn(ServerLevel level) {
        long timeOfDay = level.getDayTime() % TICKS_PER_DAY;
        if (timeOfDay >= NIGHT_START_TICK) return;
        if (!anskyAlive) return;
        // Iterates a copy of the keys because entries are removed inside the loop.
        List<UUID> snapshot = new ArrayList<>(anskyAliveTicks.keySet());
        for (UUID uid : snapshot) {
            for (ServerLevel sl : level.getServer().getAllLevels()) {
                Entity e = sl.getEntity(uid);
                if (e instanceof AnskyEntity ansky && ansky.isAlive() && !ansky.isRemoved()) {
                    ansky.discard(); break;
                }
            }
            anskyAliveTicks.remove(uid);
        }
    }

    /**
     * Returns true only when an entity was created and added. It tries the ring around the player
     * first, then the ring around the world's shared spawn, and on success resets all pending
     * spawns.
     */
    private static boolean trySpawnAnskyNearPlayer(ServerLevel level, ServerPlayer player) {
        if (Config.DISABLE_ALL_SPAWNING.get()) return false;
        BlockPos pos = findAnskySpawnPos(level, player.blockPosition(), level.getRandom());
        if (pos == null) pos = findAnskySpawnPos(level, level.getSharedSpawnPos(), level.getRandom());
        if (pos == null) return false;
        AnskyEntity ansky = ModEntities.ANSKY.get().create(level);
        if (ansky == null) return false;
        ansky.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, level.getRandom().nextFloat() * 360f, 0f);
        ansky.setPersistenceRequired();
        ansky.setSpawnGameTime(level.getGameTime());
        level.addFreshEntity(ansky);
        anskyAlive = true;
        pendingAnskySpawn.clear();
        // Sets the counter to 0 even if the join handler already stored a value for this UUID.
        anskyAliveTicks.put(ansky.getUUID(), 0L);
        return true;
    }

    /**
     * Example: with centre (0, 0), dist 40 and a 45-degree angle, the offsets 28.28 truncate to 28
     * and 28, giving 1568, which is below 1600, so the attempt is retried; up to 10 attempts are
     * made before returning null.
     */
    private static BlockPos findAnskySpawnPos(ServerLevel level, BlockPos centre, RandomSource random) {
        for (int attempt = 0; attempt < SPAWN_ATTEMPTS; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            double dist  = SPAWN_MIN_RADIUS + random.nextDouble() * (SPAWN_MAX_RADIUS - SPAWN_MIN_RADIUS);
            int x = (int)(centre.getX() + Math.cos(angle) * dist);
            int z = (int)(centre.getZ() + Math.sin(angle) * dist);
            double dx = x - centre.getX(), dz = z - centre.getZ();
            if (dx * dx + dz * dz < SPAWN_MIN_RADIUS * SPAWN_MIN_RADIUS) continue;
            Holder<Biome> biome = level.getBiome(new BlockPos(x, 64, z));
            // Biomes are filtered by substring of their key path, so any biome whose path contains
            // one of these words is skipped, and a biome without a key passes the filter.
            String path = biome.unwrapKey().map(k -> k.location().getPath()).orElse("");
            if (path.contains("ocean") || path.contains("river") || path.contains("beach") || path.contains("deep")) continue;
            // The WORLD_SURFACE height is the position just above the top non-air block; heights
            // at or below 0 or above 319 are rejected, and the checks below require air at the
            // feet, a solid block beneath and no fluid.
            int y = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
            if (y <= 0 || y > 319) continue;
            BlockPos feet = new BlockPos(x, y, z);
            if (!level.getBlockState(feet).isAir()) continue;
            if (!level.getBlockState(feet.below()).isSolid()) continue;
            if (!level.getBlockState(feet).getFluidState().isEmpty()) continue;
            return feet;
        }
        return null;
    }

    /**
     * Each tracked Ansky's counter grows by one per call only while players are online; once it
     * reaches 12000 the entity is discarded wherever it is loaded, and the entry is dropped even
     * if the entity is not found.
     */
    private static void tickAnskyDespawn(ServerLevel level) {
        // After a load, recover alive-time counters from entities already in the world
        if (!anskyTimesRebuilt) {
            anskyTimesRebuilt = true;
            for (ServerLevel sl : level.getServer().getAllLevels()) {
                for (AnskyEntity ansky : sl.getEntitiesOfClass(AnskyEntity.class, WORLD_BOX,
                        e -> e.isAlive() && !e.isRemoved()))
                    anskyAliveTicks.putIfAbsent(ansky.getUUID(), ansky.getElapsedAliveTicks());
            }
        }
        if (anskyAliveTicks.isEmpty()) return;
        boolean playersOnline = !level.getServer().getPlayerList().getPlayers().isEmpty();
        List<Map.Entry<UUID, Long>> snapshot = new ArrayList<>(anskyAliveTicks.entrySet());
        // Removals are collected and applied after the loop, so the map is not structurally
        // changed while it is being walked.
        List<UUID> toRemove = new ArrayList<>();

        for (Map.Entry<UUID, Long> entry : snapshot) {
            UUID uid = entry.getKey();
            // Reads the live map value, not the snapshot's, and skips entries removed since the
            // copy was taken.
            Long currentValue = anskyAliveTicks.get(uid);
            if (currentValue == null) continue;
            long elapsed = currentValue;
            if (playersOnline) { elapsed += 1L; anskyAliveTicks.put(uid, elapsed); }

            if (elapsed < ANSKY_DESPAWN_TICKS) continue;

            for (ServerLevel sl : level.getServer().getAllLevels()) {
                Entity e = sl.getEntity(uid);
                if (e instanceof AnskyEntity ansky && ansky.isAlive() && !ansky.isRemoved()) {
                    ansky.discard(); break;
                }
            }
            toRemove.add(uid);
        }
        toRemove.forEach(anskyAliveTicks::remove);

        // The counter is pushed to each loaded Ansky once every 20 calls made while players are
        // online, so an entity's stored value trails the map by at most 19 ticks.
        if (!playersOnline) return;
        anskyNbtSyncTimer++;
        if (anskyNbtSyncTimer < ANSKY_NBT_SYNC_INTERVAL) return;
        anskyNbtSyncTimer = 0;

        for (Map.Entry<UUID, Long> entry : anskyAliveTicks.entrySet()) {
            for (ServerLevel sl : level.getServer().getAllLevels()) {
                Entity e = sl.getEntity(entry.getKey());
                if (e instanceof AnskyEntity ansky && ansky.isAlive()) {
                    ansky.setElapsedAliveTicks(entry.getValue());
                    break;
                }
            }
        }
    }

    /**
     * Example: the first Stellan can come at the first check of night, near 13000, the next no
     * sooner than 3666 game ticks later and the third 3666 after that, so all three fit before
     * 24000 if every attempt succeeds.
     */
    private static void tickStellanSpawn(ServerLevel level) {
        if (Config.DISABLE_ALL_SPAWNING.get()) return;
        long total = level.getDayTime();
        long dayNum = total / TICKS_PER_DAY;
        long timeOfDay = total % TICKS_PER_DAY;
        // During the day the per-night count is zeroed once the day number differs from the last
        // spawn night's; lastStellanSpawnDay is left unchanged so the night branch still sees a
        // new day.
        if (timeOfDay < NIGHT_START_TICK) {
            if (lastStellanSpawnDay != dayNum) stellanSpawnsThisNight = 0;
            return;
        }
        // The first check of a new night resets the count and the spacing, so the first spawn of
        // the night is not delayed.
        if (lastStellanSpawnDay != dayNum) {
            lastStellanSpawnDay = dayNum;
            stellanSpawnsThisNight = 0;
            lastStellanSpawnTick = -1L;
        }
        if (stellanSpawnsThisNight >= STELLAN_SPAWNS_PER_NIGHT) return;
        int aliveCount = countStellanAlive(level);
        if (aliveCount >= STELLAN_MAX_ALIVE) return;
        long gameTime = level.getGameTime();
        // Spacing uses game time, which keeps advancing even when the day time is changed.
        if (lastStellanSpawnTick >= 0L && (gameTime - lastStellanSpawnTick) < STELLAN_SPAWN_INTERVAL) return;
        List<ServerPlayer> eligible = new ArrayList<>();
        for (ServerPlayer sp : level.getServer().getPlayerList().getPlayers()) {
            // Creative players are excluded here, unlike the Ansky target list.
            if (sp.isCreative() || sp.isSpectator() || !sp.isAlive()) continue;
            if (!sp.level().dimension().equals(Level.OVERWORLD)) continue;
            eligible.add(sp);
        }
        if (eligible.isEmpty()) return;
        ServerPlayer target = eligible.get(level.getRandom().nextInt(eligible.size()));
        BlockPos spawnPos = findStellanSpawnPos(level, target);
        if (spawnPos == null) return;
        StellanEntity stellan = ModEntities.STELLAN.get().create(level);
        if (stellan == null) return;
        stellan.moveTo(spawnPos.getX() + 0.5, spawnPos.getY(), spawnPos.getZ() + 0.5,
                level.getRandom().nextFloat() * 360f, 0f);
        stellan.setPersistenceRequired();
        level.addFreshEntity(stellan);
        // Only Stellans spawned here get a lifetime entry.
        stellanSpawnTimes.put(stellan.getUUID(), gameTime);
        stellanSpawnsThisNight++;
        lastStellanSpawnTick = gameTime;
    }

    /**
     * Counts living, loaded Stellans inside WORLD_BOX in every level, not just the overworld.
     */
    private static int countStellanAlive(ServerLevel level) {
        int count = 0;
        for (ServerLevel sl : level.getServer().getAllLevels())
            count += sl.getEntitiesOfClass(StellanEntity.class, WORLD_BOX, e -> e.isAlive() && !e.isRemoved()).size();
        return count;
    }

    // Looks for an open-sky spot on top of leaves or logs near the player
    private static BlockPos findStellanSpawnPos(ServerLevel level, ServerPlayer player) {
        // dist is 24 plus nextInt(36), so 24 to 59 blocks, and the 400 check rejects points that
        // end up under 20 blocks from the player's exact position after the int casts; up to 12
        // attempts are made.
        int playerX = (int) player.getX(); int playerZ = (int) player.getZ();
        for (int attempt = 0; attempt < 12; attempt++) {
            double angle = level.getRandom().nextDouble() * Math.PI * 2.0;
            double dist  = 24 + level.getRandom().nextInt(36);
            int spawnX = (int)(playerX + Math.cos(angle) * dist);
            int spawnZ = (int)(playerZ + Math.sin(angle) * dist);
            double dx = spawnX - player.getX(), dz = spawnZ - player.getZ();
            if (dx * dx + dz * dz < 400.0) continue;
            int surfaceY = level.getHeight(Heightmap.Types.WORLD_SURFACE, spawnX, spawnZ);
            if (surfaceY <= 0 || surfaceY > 319) continue;
            // Scans six blocks, from surfaceY down to surfaceY - 5, for a leaf or log block with
            // air above that can see the sky, and returns that air block as the spawn position.
            for (int y = surfaceY; y >= surfaceY - 5; y--) {
                BlockPos pos = new BlockPos(spawnX, y, spawnZ);
                BlockPos above = pos.above();
                BlockState state = level.getBlockState(pos);
                if ((state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS)) &&
                        level.getBlockState(above).isAir() && level.canSeeSky(above)) return above;
            }
        }
        return null;
    }

    /**
     * By day, every 20 ticks, discards every loaded Stellan in all levels, tracked or not, and
     * drops their lifetime entries.
     */
    private static void tickStellanDaytimeDespawn(ServerLevel level) {
        long timeOfDay = level.getDayTime() % TICKS_PER_DAY;
        if (timeOfDay >= NIGHT_START_TICK) return;
        for (ServerLevel sl : level.getServer().getAllLevels()) {
            List<StellanEntity> all = sl.getEntitiesOfClass(StellanEntity.class, WORLD_BOX, e -> e.isAlive() && !e.isRemoved());
            for (StellanEntity stellan : all) { stellan.discard(); stellanSpawnTimes.remove(stellan.getUUID()); }
        }
    }

    /**
     * Discards each tracked Stellan 12000 game ticks after its spawn; for example, one spawned at
     * game time 50000 goes from 62000 on, and its entry is dropped even when the entity is not
     * loaded.
     */
    private static void tickStellanDespawn(ServerLevel level) {
        if (stellanSpawnTimes.isEmpty()) return;
        long now = level.getGameTime();
        List<UUID> toRemove = new ArrayList<>();
        for (Map.Entry<UUID, Long> entry : new ArrayList<>(stellanSpawnTimes.entrySet())) {
            if (now - entry.getValue() < STELLAN_DESPAWN_TICKS) continue;
            UUID uid = entry.getKey();
            for (ServerLevel sl : level.getServer().getAllLevels()) {
                Entity e = sl.getEntity(uid);
                if (e instanceof StellanEntity stellan && stellan.isAlive()) { stellan.discard(); break; }
            }
            toRemove.add(uid);
        }
        toRemove.forEach(stellanSpawnTimes::remove);
    }

    /**
     * Runs every 100 ticks, so removal can happen up to 99 ticks after the 18000-tick deadline;
     * entries are dropped whether or not their entity is found.
     */
    private static void tickVexorathDespawn(ServerLevel level) {
        if (vexorathSpawnTimes.isEmpty()) return;
        long now = level.getGameTime();
        List<Map.Entry<UUID, Long>> snapshot = new ArrayList<>(vexorathSpawnTimes.entrySet());
        List<UUID> toRemove = new ArrayList<>();
        for (Map.Entry<UUID, Long> entry : snapshot) {
            if (now - entry.getValue() < VEXORATH_DESPAWN_TICKS) continue;
            UUID uid = entry.getKey();
            for (ServerLevel sl : level.getServer().getAllLevels()) {
                Entity e = sl.getEntity(uid);
                if (e instanceof VexorathEntity vex && vex.isAlive() && !vex.isRemoved()) { vex.discard(); break; }
            }
            toRemove.add(uid);
        }
        toRemove.forEach(vexorathSpawnTimes::remove);
    }

    /**
     * Offline players are skipped and stay pending, spectators are dropped, and overworld players
     * are tried in set order.
     */
    private static void tickDeferredSpawns(ServerLevel level) {
        if (pendingAnskySpawn.isEmpty()) return;
        if (anskyAlive) { pendingAnskySpawn.clear(); return; }
        List<UUID> toRemove = new ArrayList<>();
        for (UUID uuid : pendingAnskySpawn) {
            ServerPlayer sp = level.getServer().getPlayerList().getPlayer(uuid);
            if (sp == null) continue;
            if (sp.isSpectator()) { toRemove.add(uuid); continue; }
            if (sp.level().dimension().equals(Level.OVERWORLD)) {
                // A successful spawn clears pendingAnskySpawn inside trySpawnAnskyNearPlayer, so
                // the loop must end here; continuing to iterate the cleared set would throw
                // ConcurrentModificationException.
                if (trySpawnAnskyNearPlayer(level, sp)) return;
            }
        }
        pendingAnskySpawn.removeAll(toRemove);
    }

    /**
     * Registered with REPLACE for the listed types, so their natural spawn placement check always
     * fails.
     */
    private static boolean alwaysFalseSpawnRule(EntityType<?> type, ServerLevelAccessor level,
                                                MobSpawnType spawnType, BlockPos pos, RandomSource random) { return false; }

    // Below y=40, never inside an ancient city
    private static boolean convexSpawnRule(EntityType<? extends Monster> type, ServerLevelAccessor level,
                                           MobSpawnType spawnType, BlockPos pos, RandomSource random) {
        // Example: a position at y 41 is rejected outright, while y 40 and below go on to the
        // structure checks.
        if (pos.getY() > 40) return false;
        try {
            // Any exception from the structure lookups is swallowed, and the position falls
            // through to the vanilla monster rules.
            var sm = level.getLevel().structureManager();
            var reg = level.getLevel().registryAccess().registryOrThrow(Registries.STRUCTURE);
            ResourceKey<Structure> acKey = ResourceKey.create(Registries.STRUCTURE,
                    ResourceLocation.fromNamespaceAndPath("minecraft", "ancient_city"));
            Structure ac = reg.get(acKey);
            // startsForStructure finds the structure starts referenced by the chunk that holds
            // pos; a referenced ancient city rules the position out.
            if (ac != null && !sm.startsForStructure(SectionPos.of(pos), ac).isEmpty()) return false;
            ResourceKey<Structure> msKey = ResourceKey.create(Registries.STRUCTURE,
                    ResourceLocation.fromNamespaceAndPath("minecraft", "mineshaft"));
            ResourceKey<Structure> msMesaKey = ResourceKey.create(Registries.STRUCTURE,
                    ResourceLocation.fromNamespaceAndPath("minecraft", "mineshaft_mesa"));
            Structure ms = reg.get(msKey), msMesa = reg.get(msMesaKey);
            boolean inMs = false;
            if (ms != null) inMs = !sm.startsForStructure(SectionPos.of(pos), ms).isEmpty();
            if (!inMs && msMesa != null) inMs = !sm.startsForStructure(SectionPos.of(pos), msMesa).isEmpty();
            // Inside or outside a mineshaft, the result comes from Monster.checkMonsterSpawnRules,
            // which applies the vanilla monster checks such as darkness and difficulty.
            if (inMs) return Monster.checkMonsterSpawnRules(type, level, spawnType, pos, random);
        } catch (Exception ignored) {}
        return Monster.checkMonsterSpawnRules(type, level, spawnType, pos, random);
    }
}
