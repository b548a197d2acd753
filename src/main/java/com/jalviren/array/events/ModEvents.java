package com.jalviren.array.events;

import com.jalviren.array.Config;
import com.jalviren.array.world.AlgorithmDimension;
import com.jalviren.array.world.ArraySpawnHandler;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * All state is static, so counters, caches and queues are shared by every world and last as long
 * as the class is loaded. Nothing in this class resets them when a world is unloaded.
 */
public class ModEvents {

    private static final ResourceKey<Level> THE_ARRAY =
            ArraySpawnHandler.ARRAY_DIMENSION;

    private static final ResourceKey<Level> ALGORITHM =
            AlgorithmDimension.ALGORITHM_DIM;

    /**
     * Holds the same key as ALGORITHM, so both names refer to one dimension.
     */
    private static final ResourceKey<Level> ALGORITHM_DIM =
            AlgorithmDimension.ALGORITHM_DIM;

    private static final String FLAG_FILE_NAME = "brokenarray_convex_kill.flag";

    /**
     * The text uses legacy section-sign formatting codes, which set its colour and make it bold.
     */
    private static final Component KICK_MESSAGE =
            Component.literal("§f§lERROR.PLAYER.NOT_FOUND");

    private static final Component VEXORATH_KICK_MESSAGE =
            Component.literal("§e§lYOU HAVE BEEN FRACTURED");

    // ─── DELAYED CONVEX EQUIPMENT DISCARD ────────────────────────────────────
    private static final Map<UUID, Integer> pendingConvexDiscards = new HashMap<>();
    /**
     * 400 ticks is 20 seconds at the standard 20 ticks per second.
     */
    private static final int MAX_DISCARD_RETRY_TICKS = 400;

    // Players queued for a deferred kick in tick
    private static final Map<UUID, Integer> pendingExternalKicks = new HashMap<>();

    // ─── TICK COUNTERS ────────────────────────────────────────────────────────
    private static int spawnTickCounter         = 0;
    private static int cleanupTickCounter       = 0;
    private static int vexorathCheckTickCounter = 0;
    private static int zeroBZeroTickCounter     = 0;

    private static int hazelTickCounter         = 0;
    private static int broadcastTickCounter     = 0;
    private static int frequencyTickCounter     = 0;
    private static int fakePlayerTickCounter    = 0;
    private static int packTickCounter          = 0;
    private static int algorithmPackTickCounter       = 0;
    private static int algorithmAxiomTickCounter      = 0;
    private static int algorithmDaytimeTick           = 0;

    private static int axiomAdvCacheTimer   = 0;
    private static int scanBoxRebuildTimer  = 0; // rebuild AABB every 100 ticks
    private static int staticStructureThrottle = 0;

    // ─── TICK INTERVALS ───────────────────────────────────────────────────────
    private static final int BASE_SPAWN_INTERVAL         = 5400;
    private static final int CLEANUP_INTERVAL            = 600;
    private static final int VEXORATH_CHECK_INTERVAL     = 200;
    private static final int VEXORATH_SPAWN_CHANCE       = 5;
    private static final int ZERO_B_ZERO_INTERVAL        = 600;

    private static final int HAZEL_CHECK_INTERVAL        = 4500;
    private static final int HAZEL_SPAWN_CHANCE          = 300;
    private static final int BROADCAST_CHECK_INTERVAL    = 1200;
    private static final int BROADCAST_SURFACE_CHANCE    = 72;
    private static final int BROADCAST_CAVE_CHANCE       = 150;
    private static final int FREQUENCY_CHECK_INTERVAL    = 6000;
    private static final int FREQUENCY_SPAWN_CHANCE      = 25;
    private static final int FAKE_PLAYER_CHECK_INTERVAL  = 1200;
    private static final int FAKE_PLAYER_SPAWN_CHANCE    = 240;
    private static final int PACK_CHECK_INTERVAL         = 3600;
    private static final int PACK_SPAWN_CHANCE           = 45;
    private static final int ALGORITHM_PACK_INTERVAL          = 3600;
    private static final int ALGORITHM_PACK_SPAWN_DIST        = 65;
    private static final int ALGORITHM_PACK_MAX               = 3;
    private static final int ALGORITHM_DAYTIME_INTERVAL       = 20;
    private static final int AXIOM_ADVANCEMENT_CACHE_TTL      = 1200;
    private static final int SCAN_BOX_REBUILD_INTERVAL        = 100;

    private static final int STATIC_THROTTLE_TICKS = 1200;

    // Algorithm Axiom tick interval
    private static final int ALGORITHM_AXIOM_INTERVAL         = 20;

    private static int endAtlasSitTickCounter = 0;
    private static final int END_ATLAS_SIT_CHECK_INTERVAL = 6000;
    private static final int END_ATLAS_SIT_SPAWN_CHANCE = 600;
    private static final double END_ATLAS_SIT_MIN_DIST = 25.0;
    private static final double END_ATLAS_SIT_MAX_DIST = 50.0;
    private static boolean endAtlasSitAlive = false;

    // ─── SPAWN DISTANCES ──────────────────────────────────────────────────────
    private static final double BROADCAST_MIN_DIST   = 25.0;
    private static final double BROADCAST_MAX_DIST   = 80.0;
    private static final double FREQUENCY_MIN_DIST   = 25.0;
    private static final double FREQUENCY_MAX_DIST   = 35.0;
    private static final int    PACK_MIN_DIST        = 40;
    private static final int    PACK_MAX_DIST        = 80;
    // ─── NEARBY ENTITY SYSTEM ─────────────────────────────────────────────────
    private static int nearbyTickCounter = 0;
    private static final int NEARBY_CHECK_INTERVAL = 3600;
    private static final int NEARBY_SPAWN_CHANCE   = 14;
    private static final int MAX_NEARBY_GLOBAL     = 5;
    private static final double NEARBY_MIN_DIST    = 45.0;
    private static final double NEARBY_MAX_DIST    = 60.0;

    // ─── INVALID / INVALIDD ENTITY SYSTEM ────────────────────────────────────
    private static int invalidTickCounter = 0;
    private static final int INVALID_CHECK_INTERVAL = 6200;
    private static final int INVALID_SCARE_CHANCE = 160;
    private static final int INVALID_BASE_CHANCE = 150;
    private static final int INVALID_WATCHING_CHANCE = 175;
    private static final int INVALID_HEREIAM_CHANCE = 320;
    private static final int INVALIDD_CHANCE = 320;
    private static final double INVALID_WATCHING_MIN_DIST = 48.0;
    private static final double INVALID_WATCHING_MAX_DIST = 55.0;
    private static final double INVALID_WATCHING_MIN_HEIGHT = 40.0;
    private static final double INVALID_WATCHING_MAX_HEIGHT = 60.0;
    private static final double INVALIDD_MIN_DIST = 48.0;
    private static final double INVALIDD_MAX_DIST = 55.0;
    private static final double INVALID_HEREIAM_MIN_DIST = 4.0;
    private static final double INVALID_HEREIAM_MAX_DIST = 10.0;
    private static final double INVALID_SCARE_MIN_DIST = 5.0;
    private static final double INVALID_SCARE_MAX_DIST = 20.0;
    private static final double INVALID_BASE_MIN_DIST = 10.0;
    private static final double INVALID_BASE_MAX_DIST = 80.0;
    private static final int MAX_INVALID_WATCHING = 1;
    private static final int MAX_INVALID_BASE = 1;
    private static final int MAX_INVALID_SCARE = 1;
    private static final int MAX_INVALIDD = 1;
    private static final int MAX_INVALID_HEREIAM = 1;

    // ─── ATLAS STALKER SYSTEM ─────────────────────────────────────────────────
    private static int stalkerTickCounter = 0;
    private static final int STALKER_CHECK_INTERVAL = 2400;

    // ─── TENEBRIS SYSTEM ──────────────────────────────────────────────────────
    private static int tenebrisTickCounter = 0;
    private static final int    TENEBRIS_CHECK_INTERVAL      = 12000;
    private static final int    TENEBRIS_SPAWN_CHANCE        = 40;
    private static final int    MAX_TENEBRIS_GLOBAL          = 1;
    private static final double TENEBRIS_MIN_DIST = 40.0;
    private static final double TENEBRIS_MAX_DIST = 80.0;
    private static boolean tenebrisAlive = false;

    // ─── THREN SYSTEM ─────────────────────────────────────────────────────────
    private static int threnTickCounter = 0;
    private static final int    THREN_CHECK_INTERVAL  = 15000;
    private static final int    THREN_SPAWN_CHANCE    = 7;
    private static final int    MAX_THREN_GLOBAL      = 1;
    private static final double THREN_MIN_DIST        = 50.0;
    private static final double THREN_MAX_DIST        = 80.0;

    // ─── IRIS SYSTEM ──────────────────────────────────────────────────────────
    private static int irisTickCounter = 0;
    private static final int    IRIS_CHECK_INTERVAL   = 8000;
    private static final int    IRIS_SPAWN_CHANCE     = 50;
    private static final int    MAX_IRIS_GLOBAL       = 1;
    private static final double IRIS_MIN_DIST         = 35.0;
    private static final double IRIS_MAX_DIST         = 55.0;
    /**
     * 8400 ticks is seven minutes of game time.
     */
    private static final int    IRIS_LIFETIME_TICKS   = 8400;
    private static boolean irisAlive = false;
    private static final Map<UUID, Long> irisSpawnTimes = new HashMap<>();

    // ─── LIL INTEGRY OBSOLETE ─────────────────────────────────────────────────
    private static int  lilIntegryTickCounter = 0;
    private static final int LIL_INTEGRY_CHECK_INTERVAL = 2400;
    private static final int LIL_INTEGRY_SPAWN_CHANCE   = 8;
    private static final int MAX_LIL_INTEGRY_OBSOLETE   = 10;
    private static final double LIL_INTEGRY_MIN_DIST   = 20.0;
    private static final double LIL_INTEGRY_MAX_DIST   = 35.0;

    /**
     * This flag is separate from obsoleteActive below. Setting one does not change the other.
     */
    private static boolean obsoletePlayerActive = false;
    /** Check if Obsolete Player is currently active. */
    public static boolean isObsoletePlayerActive() {
        return obsoletePlayerActive;
    }
    /**
     * A plain setter with no checks. The last caller wins.
     */
    public static void setObsoletePlayerActive(boolean active) {
        obsoletePlayerActive = active;
    }

    private static boolean obsoleteActive = false;
    /** Check if Obsolete is currently active. */
    public static boolean isObsoleteActive() {
        return obsoleteActive;
    }
    public static void setObsoleteActive(boolean active) {
        obsoleteActive = active;
    }

    public static void markObsoleteBeaten() {
    }
    private static int  obsoletePlayerSpawnTickCounter = 0;
    private static boolean obsoleteTimerStarted = false;
    private static final int OBSOLETE_PLAYER_SPAWN_INTERVAL = 6000;

    // ─── OBSOLETE BOSS ENTITY SYSTEM ─────────────────────────────────────────
    private static int  tenebrisObsoleteTickCounter      = 0;
    private static final int    TENEBRIS_OBSOLETE_CHECK_INTERVAL  = 7000;
    private static final int    TENEBRIS_OBSOLETE_SPAWN_CHANCE     = 13;
    private static final int    MAX_TENEBRIS_OBSOLETE             = 1;
    private static final double TENEBRIS_OBSOLETE_MIN_DIST        = 40.0;
    private static final double TENEBRIS_OBSOLETE_MAX_DIST        = 80.0;
    private static boolean tenebrisObsoleteAlive = false;

    private static int  threnObsoleteTickCounter         = 0;
    private static final int    THREN_OBSOLETE_CHECK_INTERVAL     = 7000;
    private static final int    THREN_OBSOLETE_SPAWN_CHANCE       = 2;
    private static final int    MAX_THREN_OBSOLETE                = 1;
    private static final double THREN_OBSOLETE_MIN_DIST           = 50.0;
    private static final double THREN_OBSOLETE_MAX_DIST           = 80.0;
    

    private static int  frequencyObsoleteTickCounter     = 0;
    private static final int    FREQUENCY_OBSOLETE_CHECK_INTERVAL = 5000;
    private static final int    FREQUENCY_OBSOLETE_SPAWN_CHANCE   = 25;
    private static boolean frequencyObsoleteAlive = false;

    private static int  transmitObsoleteTickCounter      = 0;
    private static final int    TRANSMIT_OBSOLETE_CHECK_INTERVAL  = 1800;
    private static final int    TRANSMIT_OBSOLETE_SPAWN_CHANCE    = 6;
    private static final int    MAX_TRANSMIT_OBSOLETE             = 4;
    private static final double TRANSMIT_OBSOLETE_MIN_DIST        = 30.0;
    private static final double TRANSMIT_OBSOLETE_MAX_DIST        = 60.0;

    

    // ─── PACK BIOME RULES ─────────────────────────────────────────────────────
    private static final String[] PACK_VALID_BIOMES = {
        "taiga", "dark_forest", "forest", "birch", "old_growth",
        "spruce", "grove", "windswept_forest", "windswept_hills"
    };
    private static final String[] PACK_INVALID_BIOMES = {
        "jungle", "mushroom", "bamboo", "beach", "ocean", "river",
        "desert", "savanna", "badlands", "swamp", "mangrove", "nether", "end"
    };
    private static final int SCAN_RADIUS = 128;

    private static AABB cachedScanBox = null;

    private static final Map<UUID, Long> convexSpawnTimes   = new HashMap<>();
    private static final Map<UUID, Long> fakeMobSpawnTimes  = new HashMap<>();
    /**
     * Fake mobs use 3600 ticks (3 minutes), fake players 4800 (4 minutes) and convex 12000 (10
     * minutes). These are compared against game time, like the spawn-time maps above.
     */
    private static final long FAKE_MOB_DESPAWN_TICKS        = 3600L;
    private static final long FAKE_PLAYER_DESPAWN_TICKS     = 4800L;
    private static final int  CONVEX_DESPAWN_TICKS          = 12000;


    private static final Map<UUID, Long> galgalimSpawnTimes = new HashMap<>();
    /**
     * 6000 ticks is five minutes of game time.
     */
    private static final long GALGALIM_DESPAWN_TICKS = 6000L;
    private static final int  MAX_CONVEX_MINESHAFT_STALK = 20;
    private static final int  MAX_ZERO_B_ZERO_ALGORITHM  = 35;
    private static final int  MAX_PACK_GLOBAL            = 20;

    private static boolean hazelAlive     = false;
    private static boolean broadcastAlive = false;
    private static boolean frequencyAlive = false;

    // ─── HAZEL MINING SYSTEM ───────────────────────────────────────────────────
    private static final int HAZEL_MINING_CHECK_INTERVAL = 4800;
    private static final int HAZEL_MINING_SPAWN_CHANCE   = 34;
    private static final int MAX_HAZEL_MINING_GLOBAL     = 1;
    private static int hazelMiningTickCounter            = 0;

    // ─── MISC CACHES ──────────────────────────────────────────────────────────
    private static final Map<Class<?>, Boolean> atlasExistsCache = new HashMap<>();

    private static final Map<UUID, Boolean> villageCache = new HashMap<>();

    private static boolean axiomAdvancementEarned = false;

    private static final ResourceLocation[] CAVE_SOUNDS = {
        ResourceLocation.withDefaultNamespace("ambient.cave"),
        ResourceLocation.withDefaultNamespace("ambient.basalt_deltas.mood"),
        ResourceLocation.withDefaultNamespace("ambient.soul_sand_valley.mood"),
        ResourceLocation.withDefaultNamespace("ambient.crimson_forest.mood"),
        ResourceLocation.withDefaultNamespace("ambient.warped_forest.mood")
    };

    private static final Map<UUID, Integer> fakePlayerPausedTicks   = new HashMap<>();
    private static final Map<UUID, UUID>    mimickedToFakePlayer    = new HashMap<>();
    private static final Map<UUID, Integer> algorithmPlayerTimer    = new HashMap<>();

    // Axiom mimic cooldowns
    private static final Map<UUID, Integer> axiomPostSpawnCooldown   = new HashMap<>();
    private static final Map<UUID, Long>    algorithmReEntryCooldown = new HashMap<>();

    private static final int AXIOM_PLAYER_TIME_THRESHOLD = 3000;
    private static final int AXIOM_POST_SPAWN_COOLDOWN   = 12000;

    private static final long ALGORITHM_REENTRY_COOLDOWN_TICKS  = 6000L;

    private static int galgalimTickCounter = 0;
    private static final int GALGALIM_CHECK_INTERVAL = 7200;
    private static final int GALGALIM_SPAWN_CHANCE   = 500;
    private static final double GALGALIM_MIN_DIST    = 45.0;
    private static final double GALGALIM_MAX_DIST    = 75.0;
    private static final int     MAX_GALGALIM_GLOBAL = 1;
    private static boolean galgalimAlive = false;

    private static final Map<UUID, Long> lastSpawnNearPlayer = new HashMap<>();
    /**
     * 4800 ticks is four minutes at 20 ticks per second.
     */
    private static final long PER_PLAYER_SPAWN_COOLDOWN = 4800;
    private static final Map<UUID, Integer> PENDING_KICKS = new HashMap<>();

    // Allows external classes to queue a kick after the given delay
    public static void queueKick(UUID playerUUID, int delayTicks) {
        // A second call for the same player replaces the earlier delay instead of queuing a second
        // kick.
        PENDING_KICKS.put(playerUUID, delayTicks);
    }

    // ─── ITEM BACKUP ──────────────────────────────────────────────────────────
    private static final Map<UUID, ItemStack> axiomFragmentBackup = new HashMap<>();
    private static final Map<UUID, ItemStack> loreBookBackup      = new HashMap<>();

    // ─── SPAWN RATE MULTIPLIER & HARDMODE ──────────────────────────────────────
    
    private static double getConfigMultiplier() {
        // Any exception from reading the config value, such as a read before the config is loaded,
        // falls back to the neutral 1.0 so the tick keeps running.
        try {
            return Config.SPAWN_RATE_MULTIPLIER.get();
        } catch (Exception e) {
            return 1.0;
        }
    }

    private static boolean isHardmode() {
        // A failed read counts as hardmode off, so the multiplier is not doubled.
        try {
            return Config.ENABLE_HARDMODE.get();
        } catch (Exception e) {
            return false;
        }
    }

    private static double getEffectiveMultiplier() {
        double mult = getConfigMultiplier();
        if (isHardmode()) {
            // Hardmode doubles whatever the config sets. For example, 1.5 becomes 3.0, which
            // halves intervals through adjustInterval.
            mult *= 2.0;
        }
        return mult;
    }

    /**
     * Adjusts a tick interval based on the current spawn rate multiplier.
     * Higher multiplier = shorter interval = more frequent spawns.
     * Minimum interval is 20 ticks (1 second).
     */
    private static int adjustInterval(int baseInterval) {
        // Example: base 5400 with multiplier 2.0 gives 2700, and with 0.5 gives 10800. A
        // multiplier of 1000 would give 5, which is raised to the 20-tick floor.
        double mult = getEffectiveMultiplier();
        // A multiplier at or below 0.001, including zero or a negative value, makes the interval
        // Integer.MAX_VALUE. This also avoids dividing by zero.
        if (mult <= 0.001) return Integer.MAX_VALUE; // effectively disabled
        return Math.max(20, (int)(baseInterval / mult));
    }

    /**
     * Adjusts a spawn chance (1/X) based on the current spawn rate multiplier.
     * Higher multiplier = lower X = more likely to trigger.
     * Minimum chance is 1 (always triggers).
     */
    private static int adjustChance(int baseChance) {
        // Example: a base chance of 300 with multiplier 2.0 gives 150, and with 0.5 gives 600. The
        // floor of 1 stops a large multiplier from truncating the result to 0.
        double mult = getEffectiveMultiplier();
        if (mult <= 0.001) return Integer.MAX_VALUE; // effectively disabled
        return Math.max(1, (int)(baseChance / mult));
    }

    // ─── MAIN TICK ────────────────────────────────────────────────────────────
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Runs once per server tick, after the tick's world updates. The steps up to the hazel
        // mining check run on every tick. After that, each periodic check that ends in return
        // stops every check below it for that tick, including the other counters' increments. So a
        // counter lower in the chain advances less than once per tick, and its real spacing is
        // longer than its constant by every return that fires above it.
        MinecraftServer server = event.getServer();
        long now = getServerGameTime(server);
        tickGalgalimDespawn(server, now);

        // Count down the structure spawn throttle
        if (staticStructureThrottle > 0) staticStructureThrottle--;

        // Kick queues, chat actions and deferred discards are drained before any check that can
        // return. A periodic spawn check therefore never delays a kick or a discard.
        tickPendingKicks(server);
        tickChatActions(server);
        tickExternalKickQueue(server); // drain externally-queued kicks
        tickPendingDiscards(server); // Drain stale deferred equipment discards

        // Checks compare with >=, so a counter that is skipped at its limit still fires on a later
        // tick. For example, if hazel mining and the End Atlas sit check come due on the same
        // tick, hazel mining returns, the sit counter stays one short, and it fires on the next
        // tick.
        if (++hazelMiningTickCounter >= HAZEL_MINING_CHECK_INTERVAL) {
            hazelMiningTickCounter = 0;
            tickHazelMining(server);
            return;
        }

        if (++endAtlasSitTickCounter >= END_ATLAS_SIT_CHECK_INTERVAL) {
            endAtlasSitTickCounter = 0;
            tickEndAtlasSit(server);
            return;
        }

        // The invalid, iris, transmit, Lil Integry, obsolete player and obsolete boss checks have
        // no return. When one fires, the checks below it still run on that tick.
        if (++invalidTickCounter >= INVALID_CHECK_INTERVAL) {
            invalidTickCounter = 0;
            tickInvalid(server);
        }

        if (++threnTickCounter >= THREN_CHECK_INTERVAL) {
            threnTickCounter = 0;
            tickThren(server);
            return;
        }

        // ── Rebuild scan AABB only every SCAN_BOX_REBUILD_INTERVAL ticks ────────
        if (++scanBoxRebuildTimer >= SCAN_BOX_REBUILD_INTERVAL) {
            scanBoxRebuildTimer = 0;
            cachedScanBox = buildScanBox(server);
        }
        // Covers the ticks before the first 100-tick rebuild. If buildScanBox returns null, this
        // line calls it again on every tick until it gets a box.
        if (cachedScanBox == null) cachedScanBox = buildScanBox(server);

        // ── Advancement cache, refreshed every 1200 ticks ─
        if (++axiomAdvCacheTimer >= AXIOM_ADVANCEMENT_CACHE_TTL) {
            axiomAdvCacheTimer = 0;
            axiomAdvancementEarned = hasAnyPlayerEarnedAxiomAdvancement(server);
        }

        if (++algorithmDaytimeTick >= ALGORITHM_DAYTIME_INTERVAL) {
            algorithmDaytimeTick = 0;
            tickAlgorithmDaytime(server);
        }

        if (++algorithmAxiomTickCounter >= ALGORITHM_AXIOM_INTERVAL) {
            algorithmAxiomTickCounter = 0;
            tickAlgorithmAxiom(server);
        }

        if (++zeroBZeroTickCounter >= ZERO_B_ZERO_INTERVAL) {
            zeroBZeroTickCounter = 0;
            tickZeroBZero(server);
            return;
        }

        if (++algorithmPackTickCounter >= ALGORITHM_PACK_INTERVAL) {
            algorithmPackTickCounter = 0;
            tickAlgorithmPack(server);
            return;
        }

        if (++cleanupTickCounter >= CLEANUP_INTERVAL) {
            cleanupTickCounter = 0;
            tickEntityCleanup(server);
            return;
        }

        if (++vexorathCheckTickCounter >= VEXORATH_CHECK_INTERVAL) {
            vexorathCheckTickCounter = 0;
            tickVexorath(server);
            return;
        }

        if (++hazelTickCounter >= HAZEL_CHECK_INTERVAL) {
            hazelTickCounter = 0;
            tickHazel(server);
            return;
        }

        if (++tenebrisTickCounter >= TENEBRIS_CHECK_INTERVAL) {
            tenebrisTickCounter = 0;
            tickTenebris(server);
            return;
        }

        if (++broadcastTickCounter >= BROADCAST_CHECK_INTERVAL) {
            broadcastTickCounter = 0;
            tickBroadcast(server);
            return;
        }

        if (++frequencyTickCounter >= FREQUENCY_CHECK_INTERVAL) {
            frequencyTickCounter = 0;
            tickFrequency(server);
            return;
        }

        // ── IRIS TICKER ──────────────────────────────────────────────────────
        if (++irisTickCounter >= IRIS_CHECK_INTERVAL) {
            irisTickCounter = 0;
            tickIris(server);
        }

        // ── TRANSMIT OBSOLETE TICKER ──────────────────────────────────────────
        if (++transmitObsoleteTickCounter >= TRANSMIT_OBSOLETE_CHECK_INTERVAL) {
            transmitObsoleteTickCounter = 0;
            tickTransmitObsolete(server);
        }

        // Unlike the galgalim despawn at the top, iris despawn runs only on ticks where no
        // returning check above it fired.
        tickIrisDespawn(server, now);

        // ── LIL INTEGRY OBSOLETE TICKER ──────────────────────────────────────
        if (++lilIntegryTickCounter >= LIL_INTEGRY_CHECK_INTERVAL) {
            lilIntegryTickCounter = 0;
            tickLilIntegryObsolete(server);
        }

            // ── OBSOLETE PLAYER SPAWN TICKER ──────────────────────────────────────
                if (++obsoletePlayerSpawnTickCounter >= OBSOLETE_PLAYER_SPAWN_INTERVAL) {
                    obsoletePlayerSpawnTickCounter = 0;
                    tickObsoletePlayerSpawn(server);
                }

        // ── OBSOLETE BOSS ENTITY TICKERS ─────────────────────────────────────
        if (++tenebrisObsoleteTickCounter >= TENEBRIS_OBSOLETE_CHECK_INTERVAL) {
            tenebrisObsoleteTickCounter = 0;
            tickTenebrisObsolete(server);
        }
        if (++threnObsoleteTickCounter >= THREN_OBSOLETE_CHECK_INTERVAL) {
            threnObsoleteTickCounter = 0;
            tickThrenObsolete(server);
        }
        if (++frequencyObsoleteTickCounter >= FREQUENCY_OBSOLETE_CHECK_INTERVAL) {
            frequencyObsoleteTickCounter = 0;
            tickFrequencyObsolete(server);
        }

        if (++fakePlayerTickCounter >= FAKE_PLAYER_CHECK_INTERVAL) {
            fakePlayerTickCounter = 0;
            tickFakePlayer(server);
            return;
        }

        if (++packTickCounter >= PACK_CHECK_INTERVAL) {
            packTickCounter = 0;
            tickPack(server);
            return;
        }

        if (++nearbyTickCounter >= NEARBY_CHECK_INTERVAL) {
            nearbyTickCounter = 0;
            tickNearby(server);
            return;
        }

        if (++stalkerTickCounter >= STALKER_CHECK_INTERVAL) {
            stalkerTickCounter = 0;
            tickAtlasStalker(server);
            return;
        }

        if (++galgalimTickCounter >= GALGALIM_CHECK_INTERVAL) {
            galgalimTickCounter = 0;
            tickGalgalim(server);
            return;
        }

        // Recomputed on every tick so a config change applies at once. The default multiplier 1.0
        // gives 5400 ticks (4.5 minutes), and hardmode gives 2700. If the new interval is below
        // the current counter, the >= test fires on the next increment.
        int spawnInterval = adjustInterval(BASE_SPAWN_INTERVAL);
        if (++spawnTickCounter >= spawnInterval) {
            spawnTickCounter = 0;
            tickEntitySpawns(server);
        }
    }

    private static boolean canSpawnNearPlayer(ServerPlayer player) {
        // A player with no recorded spawn is always allowed.
        Long last = lastSpawnNearPlayer.get(player.getUUID());
        if (last == null) return true;
        long now = getServerGameTime(player.getServer());
        // Example: last spawn at game time 1000 and cooldown 4800. At 5799 the difference is 4799,
        // so spawning is blocked. From 5800 on it is allowed.
        return now - last >= PER_PLAYER_SPAWN_COOLDOWN;
    }
    private static void markSpawnNearPlayer(ServerPlayer player) {
        // Overwrites the previous time, so the cooldown always counts from the most recent spawn
        // near this player.
        lastSpawnNearPlayer.put(player.getUUID(), getServerGameTime(player.getServer()));
    }

}
