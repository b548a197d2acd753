/*
 * Schedules the mod's natural spawns, timed despawns and cleanups from the server post-tick event,
 * and handles player death, respawn, login, logout and dimension changes. onServerTick advances
 * static counters in a fixed order. A counter that reaches its interval resets and calls its tick
 * method, and most of those branches then return, so counters further down do not advance on that
 * tick. Spawn methods pick a random non-creative, non-spectator player, sample random angles and
 * distances for a valid block, create the entity and stamp a per-player cooldown. Kept items are
 * moved out of the inventory on death and given back on respawn or login.
 */
package com.jalviren.array.events;

import com.jalviren.array.Config;
import com.jalviren.array.advancement.ModAdvancements;
import com.jalviren.array.block.ArrayExitBlock;
import com.jalviren.array.entity.AtlasEntity;
import com.jalviren.array.entity.AtlasStalkerEntity;
import com.jalviren.array.entity.AxiomEntity;
import com.jalviren.array.entity.BroadcastEntity;
import com.jalviren.array.entity.ConvexEntity;
import com.jalviren.array.entity.FrequencyEntity;
import com.jalviren.array.entity.GalgalimEntity;
import com.jalviren.array.entity.HazelEntity;
import com.jalviren.array.entity.HazelMiningEntity;
import com.jalviren.array.entity.InvalidBaseEntity;
import com.jalviren.array.entity.InvalidChaseEntity;
import com.jalviren.array.entity.InvalidHereIAmEntity;
import com.jalviren.array.entity.InvalidScareEntity;
import com.jalviren.array.entity.InvalidWatchingEntity;
import com.jalviren.array.entity.IrisEntity;
import com.jalviren.array.entity.LilIntegryEntity;
import com.jalviren.array.entity.ModEntities;
import com.jalviren.array.entity.NearbyEntity;
import com.jalviren.array.entity.ObsoleteEntity;
import com.jalviren.array.entity.ObsoletePlayerEntity;
import com.jalviren.array.entity.PackEntity;
import com.jalviren.array.entity.StaticEntity;
import com.jalviren.array.entity.TenebrisEntity;
import com.jalviren.array.entity.ThrenEntity;
import com.jalviren.array.entity.TransmitEntity;
import com.jalviren.array.entity.VexorathEntity;
import com.jalviren.array.entity.ZeroBZeroEntity;
import com.jalviren.array.entity.hostile.AtlasCreeperEntity;
import com.jalviren.array.entity.hostile.AtlasSkeletonEntity;
import com.jalviren.array.entity.hostile.AtlasZombieEntity;
import com.jalviren.array.entity.passive.AtlasCowEntity;
import com.jalviren.array.entity.passive.AtlasFakePlayerEntity;
import com.jalviren.array.entity.passive.AtlasHorseEntity;
import com.jalviren.array.entity.passive.AtlasPigEntity;
import com.jalviren.array.entity.passive.AtlasSheepEntity;
import com.jalviren.array.entity.passive.AtlasVillagerEntity;
import com.jalviren.array.item.AxiomFragmentItem;
import com.jalviren.array.item.CrownFragmentItem;
import com.jalviren.array.item.DivineCrownItem;
import com.jalviren.array.item.ObsoleteFragmentItem;
import com.jalviren.array.item.ReaperScytheItem;
import com.jalviren.array.lorebook.LoreBookItem;
import com.jalviren.array.network.ModNetwork;
import com.jalviren.array.sound.ModSounds;
import com.jalviren.array.world.AlgorithmDimension;
import com.jalviren.array.world.ArraySpawnHandler;
import com.jalviren.array.world.AxiomBeatenSavedData;
import com.jalviren.array.world.HazelTamedSavedData;
import com.jalviren.array.world.ObsoleteDimension;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * All state is static, so counters, caches and queues are shared by every world and last as long
 * as the class is loaded. Nothing in this class resets them when a world is unloaded.
 *
 * Spawn, despawn and cleanup logic for the mod's entities.
 *
 * Static NeoForge event handlers for the algorithm and obsolete dimensions and for items kept
 * across death. All state lives in static in-memory maps keyed by player UUID, so it is shared by
 * every level and cleared when the server stops.
 *
 * All state here is static and held only in memory, so it starts empty and false on every JVM
 * start.
 */
public class ModEvents {

    private static final ResourceKey<Level> THE_ARRAY =
            ArraySpawnHandler.ARRAY_DIMENSION;

    /**
     * ALGORITHM and ALGORITHM_DIM hold the same key, so a dimension check written with either one
     * matches the same level.
     */
    private static final ResourceKey<Level> ALGORITHM =
            AlgorithmDimension.ALGORITHM_DIM;

    private static final ResourceKey<Level> ALGORITHM_DIM =
            AlgorithmDimension.ALGORITHM_DIM;

    /**
     * getFlagPath builds the per-player flag file name from this same text, then an underscore and
     * the player's UUID.
     */
    private static final String FLAG_FILE_NAME = "brokenarray_convex_kill.flag";

    /**
     * §f and §l are Minecraft formatting codes for white and bold. tickExternalKickQueue sends
     * this component, while tickPendingKicks builds an equal one inline.
     */
    private static final Component KICK_MESSAGE =
            Component.literal("§f§lERROR.PLAYER.NOT_FOUND");

    /**
     * Sent as the disconnect reason when onPlayerLoggedIn finds a Vexorath ban for the joining
     * player; §e selects yellow and §l bold.
     */
    private static final Component VEXORATH_KICK_MESSAGE =
            Component.literal("§e§lYOU HAVE BEEN FRACTURED");

    // ─── DELAYED CONVEX EQUIPMENT DISCARD ────────────────────────────────────
    private static final Map<UUID, Integer> pendingConvexDiscards = new HashMap<>();
    /**
     * tickPendingDiscards adds one to an entry's count for each tick its Convex is not found and
     * drops the entry once the count reaches this value, which is 20 seconds at 20 ticks per
     * second.
     */
    private static final int MAX_DISCARD_RETRY_TICKS = 400;

    // Players queued for a deferred kick in tick
    private static final Map<UUID, Integer> pendingExternalKicks = new HashMap<>();

    // ─── TICK COUNTERS ────────────────────────────────────────────────────────
    private static int spawnTickCounter         = 0;
    /**
     * Each counter below is incremented only when onServerTick reaches its if-statement. An
     * earlier branch that fires and returns skips every later increment for that tick, so real
     * periods can run longer than the interval constants.
     */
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
    /**
     * Counts toward ALGORITHM_DAYTIME_INTERVAL. That branch never returns early, so the algorithm
     * level is set back to noon about once a second whenever control reaches it.
     */
    private static int algorithmDaytimeTick           = 0;

    /**
     * Counts up to AXIOM_ADVANCEMENT_CACHE_TTL. When it fires, axiomAdvancementEarned is
     * recomputed from the online players' advancement progress.
     */
    private static int axiomAdvCacheTimer   = 0;
    private static int scanBoxRebuildTimer  = 0; // rebuild AABB every 100 ticks
    /**
     * Counted down by one on every server tick. trySpawnStaticNearPlayer sets it to
     * STATIC_THROTTLE_TICKS once it passes its first checks, and no Static attempt goes further
     * until it is back to zero.
     */
    private static int staticStructureThrottle = 0;

    // ─── TICK INTERVALS ───────────────────────────────────────────────────────
    private static final int BASE_SPAWN_INTERVAL         = 5400;
    /**
     * The entity cleanup pass runs even while spawning is disabled, because its branch does not
     * test the spawning flag.
     */
    private static final int CLEANUP_INTERVAL            = 600;
    private static final int VEXORATH_CHECK_INTERVAL     = 200;
    /**
     * Vexorath's roll is nextInt(5) == 0. It is not passed through adjustChance, so the spawn rate
     * multiplier and hardmode do not change it.
     */
    private static final int VEXORATH_SPAWN_CHANCE       = 5;
    private static final int ZERO_B_ZERO_INTERVAL        = 600;

    private static final int HAZEL_CHECK_INTERVAL        = 4500;
    /**
     * Passed through adjustChance, so at multiplier 1 a Hazel check succeeds with odds of 1 in 300
     * per overworld level, and at multiplier 2 with odds of 1 in 150.
     */
    private static final int HAZEL_SPAWN_CHANCE          = 300;
    private static final int BROADCAST_CHECK_INTERVAL    = 1200;
    private static final int BROADCAST_SURFACE_CHANCE    = 72;
    private static final int BROADCAST_CAVE_CHANCE       = 150;
    private static final int FREQUENCY_CHECK_INTERVAL    = 6000;
    /**
     * tickFrequency fires every 6000 ticks. It is a fixed interval, because only
     * BASE_SPAWN_INTERVAL goes through adjustInterval.
     */
    private static final int FREQUENCY_SPAWN_CHANCE      = 25;
    private static final int FAKE_PLAYER_CHECK_INTERVAL  = 1200;
    /**
     * Passed through adjustChance in tickFakePlayer. The roll happens only at night and only when
     * the overworld has an eligible player.
     */
    private static final int FAKE_PLAYER_SPAWN_CHANCE    = 240;
    private static final int PACK_CHECK_INTERVAL         = 3600;
    /**
     * Rolled once per overworld level each time tickPack fires, and only after the global Pack
     * count is below MAX_PACK_GLOBAL.
     */
    private static final int PACK_SPAWN_CHANCE           = 45;
    private static final int ALGORITHM_PACK_INTERVAL          = 3600;
    /**
     * findAlgorithmPackSpawnPos adds a random offset of -5 to +5 to this distance, giving 60 to 70
     * blocks. It then rejects points that truncation puts under 60.
     */
    private static final int ALGORITHM_PACK_SPAWN_DIST        = 65;
    /**
     * Counted inside a fixed box of ±1000 blocks around the algorithm level's origin. Packs marked
     * as clones do not count.
     */
    private static final int ALGORITHM_PACK_MAX               = 3;
    private static final int ALGORITHM_DAYTIME_INTERVAL       = 20;
    /**
     * With a value of 1200 ticks, an advancement earned in play takes up to a minute, plus any
     * ticks lost to early returns, before it stops Axiom spawns.
     */
    private static final int AXIOM_ADVANCEMENT_CACHE_TTL      = 1200;
    private static final int SCAN_BOX_REBUILD_INTERVAL        = 100;

    /**
     * One minute at 20 ticks per second between Static structure and biome lookups, which are the
     * costly part of trySpawnStaticNearPlayer.
     */
    private static final int STATIC_THROTTLE_TICKS = 1200;

    // Algorithm Axiom tick interval
    private static final int ALGORITHM_AXIOM_INTERVAL         = 20;

    private static int endAtlasSitTickCounter = 0;
    /**
     * The End Atlas Sit check is the second branch in onServerTick. When it fires it returns, so
     * nothing after it runs on that tick.
     */
    private static final int END_ATLAS_SIT_CHECK_INTERVAL = 6000;
    /**
     * Rolled directly with nextInt and not through adjustChance, so the config multiplier does not
     * change End spawns.
     */
    private static final int END_ATLAS_SIT_SPAWN_CHANCE = 600;
    /**
     * findEndAtlasSitSpawnPos adds up to 25 blocks to this minimum, so spawns land 25 to 50 blocks
     * away. Its 625 check is this value squared.
     */
    private static final double END_ATLAS_SIT_MIN_DIST = 25.0;
    private static final double END_ATLAS_SIT_MAX_DIST = 50.0;
    /**
     * Set after an End spawn, or when tickEndAtlasSit finds an AtlasStalker already in the End.
     * While it is set, each check only looks for a live one and clears the flag when none is
     * found.
     */
    private static boolean endAtlasSitAlive = false;

    // ─── SPAWN DISTANCES ──────────────────────────────────────────────────────
    private static final double BROADCAST_MIN_DIST   = 25.0;
    /**
     * Broadcast positions are sampled 25 to 80 blocks out, both by findCaveBroadcastPos (25 plus
     * up to 55) and by the surface path through findSurfacePos.
     */
    private static final double BROADCAST_MAX_DIST   = 80.0;
    /**
     * findFrequencyPos adds up to 10 blocks to this minimum, giving 25 to 35 blocks from the
     * player's block position.
     */
    private static final double FREQUENCY_MIN_DIST   = 25.0;
    private static final double FREQUENCY_MAX_DIST   = 35.0;
    /**
     * findPackSpawnPos samples from this minimum out to 80 blocks and rechecks the truncated point
     * against this minimum.
     */
    private static final int    PACK_MIN_DIST        = 40;
    private static final int    PACK_MAX_DIST        = 80;
    // ─── NEARBY ENTITY SYSTEM ─────────────────────────────────────────────────
    private static int nearbyTickCounter = 0;
    /**
     * Nearby spawns are checked once per interval and only at night, in the overworld.
     */
    private static final int NEARBY_CHECK_INTERVAL = 3600;
    /**
     * At multiplier 1 each overworld check spawns with odds of 1 in 14, provided the cap and the
     * target player's cooldown allow it.
     */
    private static final int NEARBY_SPAWN_CHANCE   = 14;
    /**
     * Counted only in the overworld level, inside the cached scan box built around overworld
     * players.
     */
    private static final int MAX_NEARBY_GLOBAL     = 5;
    private static final double NEARBY_MIN_DIST    = 45.0;
    /**
     * findSurfacePos samples between NEARBY_MIN_DIST and this value, with sky visibility required.
     */
    private static final double NEARBY_MAX_DIST    = 60.0;

    // ─── INVALID / INVALIDD ENTITY SYSTEM ────────────────────────────────────
    private static int invalidTickCounter = 0;
    /**
     * The invalid check does not return after it runs, so the counters after it still advance on
     * the same tick.
     */
    private static final int INVALID_CHECK_INTERVAL = 6200;
    /**
     * Each INVALID chance is passed through adjustChance. Every spawn block in tickInvalid rolls
     * its own chance and picks its own target player.
     */
    private static final int INVALID_SCARE_CHANCE = 160;
    private static final int INVALID_BASE_CHANCE = 150;
    private static final int INVALID_WATCHING_CHANCE = 175;
    private static final int INVALID_HEREIAM_CHANCE = 320;
    private static final int INVALIDD_CHANCE = 320;
    /**
     * findInvalidWatchingPos adds up to 7 blocks to this distance, so watchers sit 48 to 55 blocks
     * out horizontally.
     */
    private static final double INVALID_WATCHING_MIN_DIST = 48.0;
    private static final double INVALID_WATCHING_MAX_DIST = 55.0;
    /**
     * findInvalidWatchingPos places the entity 40 to just under 60 blocks above the WORLD_SURFACE
     * height of its column.
     */
    private static final double INVALID_WATCHING_MIN_HEIGHT = 40.0;
    private static final double INVALID_WATCHING_MAX_HEIGHT = 60.0;
    private static final double INVALIDD_MIN_DIST = 48.0;
    private static final double INVALIDD_MAX_DIST = 55.0;
    /**
     * These bounds are passed straight to findSurfacePos, so InvalidHereIAm lands 4 to 10 blocks
     * from the player.
     */
    private static final double INVALID_HEREIAM_MIN_DIST = 4.0;
    private static final double INVALID_HEREIAM_MAX_DIST = 10.0;
    private static final double INVALID_SCARE_MIN_DIST = 5.0;
    private static final double INVALID_SCARE_MAX_DIST = 20.0;
    /**
     * findInvalidBaseSurfacePos samples 10 plus up to 70 blocks, which gives the 10 to 80 range.
     */
    private static final double INVALID_BASE_MIN_DIST = 10.0;
    private static final double INVALID_BASE_MAX_DIST = 80.0;
    /**
     * Each MAX_INVALID cap is compared with countInvalidGlobally, which sums live entities of one
     * class over every level inside the cached scan box.
     */
    private static final int MAX_INVALID_WATCHING = 1;
    private static final int MAX_INVALID_BASE = 1;
    private static final int MAX_INVALID_SCARE = 1;
    private static final int MAX_INVALIDD = 1;
    private static final int MAX_INVALID_HEREIAM = 1;

    // ─── ATLAS STALKER SYSTEM ─────────────────────────────────────────────────
    private static int stalkerTickCounter = 0;
    /**
     * Stalker checks run every 2400 ticks. The spawn chance depends on the context
     * pickStalkerContext finds, not on a constant here.
     */
    private static final int STALKER_CHECK_INTERVAL = 2400;

    // ─── TENEBRIS SYSTEM ──────────────────────────────────────────────────────
    private static int tenebrisTickCounter = 0;
    private static final int    TENEBRIS_CHECK_INTERVAL      = 12000;
    /**
     * Passed through adjustChance. The Tenebris roll happens only at night and before the cap
     * query.
     */
    private static final int    TENEBRIS_SPAWN_CHANCE        = 40;
    /**
     * Checked per overworld level inside the cached scan box after the chance roll succeeds.
     */
    private static final int    MAX_TENEBRIS_GLOBAL          = 1;
    private static final double TENEBRIS_MIN_DIST = 40.0;
    private static final double TENEBRIS_MAX_DIST = 80.0;
    /**
     * While this flag is set, tickTenebris only checks whether any TenebrisEntity still exists and
     * clears the flag once none does.
     */
    private static boolean tenebrisAlive = false;

    // ─── THREN SYSTEM ─────────────────────────────────────────────────────────
    private static int threnTickCounter = 0;
    /**
     * This is the longest fixed interval in the tick loop. The branch returns after it fires, so
     * later counters do not advance on that tick.
     */
    private static final int    THREN_CHECK_INTERVAL  = 15000;
    private static final int    THREN_SPAWN_CHANCE    = 7;
    /**
     * tickThren counts ThrenEntity in every level inside the scan box before rolling its chance.
     */
    private static final int    MAX_THREN_GLOBAL      = 1;
    private static final double THREN_MIN_DIST        = 50.0;
    /**
     * findThrenSpawnPos adds up to 30 blocks to THREN_MIN_DIST, giving 50 to 80.
     */
    private static final double THREN_MAX_DIST        = 80.0;

    // ─── IRIS SYSTEM ──────────────────────────────────────────────────────────
    private static int irisTickCounter = 0;
    /**
     * The Iris branch does not return, so later tickers still run on the tick it fires.
     */
    private static final int    IRIS_CHECK_INTERVAL   = 8000;
    private static final int    IRIS_SPAWN_CHANCE     = 50;
    private static final int    MAX_IRIS_GLOBAL       = 1;
    private static final double IRIS_MIN_DIST         = 35.0;
    private static final double IRIS_MAX_DIST         = 55.0;
    /**
     * 8400 ticks is 7 minutes at 20 ticks per second. tickIrisDespawn compares it with the
     * overworld game time recorded at spawn.
     */
    private static final int    IRIS_LIFETIME_TICKS   = 8400;
    /**
     * Set when tickIris spawns an Iris. While it is set, the next check only looks for a live
     * IrisEntity and clears the flag when none is left.
     */
    private static boolean irisAlive = false;
    /**
     * Maps each Iris UUID to the overworld game time at spawn. Entries are removed once they pass
     * IRIS_LIFETIME_TICKS, whether or not the entity was found.
     */
    private static final Map<UUID, Long> irisSpawnTimes = new HashMap<>();

    // ─── LIL INTEGRY OBSOLETE ─────────────────────────────────────────────────
    private static int  lilIntegryTickCounter = 0;
    /**
     * Lil Integry checks are among the tickers that do not return, so they run on top of any
     * earlier ticker that did not return.
     */
    private static final int LIL_INTEGRY_CHECK_INTERVAL = 2400;
    private static final int LIL_INTEGRY_SPAWN_CHANCE   = 8;
    /**
     * Up to 10 Lil Integry may be alive at once in the obsolete level, counted in its fixed ±10000
     * box.
     */
    private static final int MAX_LIL_INTEGRY_OBSOLETE   = 10;
    private static final double LIL_INTEGRY_MIN_DIST   = 20.0;
    /**
     * Passed to findObsoleteSpawnPos, which always places the entity at y 51.
     */
    private static final double LIL_INTEGRY_MAX_DIST   = 35.0;

    /**
     * tickObsoletePlayerSpawn does nothing while this is true. Only the public setter changes it.
     */
    private static boolean obsoletePlayerActive = false;
    /** Check if Obsolete Player is currently active. */
    public static boolean isObsoletePlayerActive() {
        return obsoletePlayerActive;
    }
    public static void setObsoletePlayerActive(boolean active) {
        obsoletePlayerActive = active;
    }

    /**
     * Like obsoletePlayerActive, this blocks ObsoletePlayer spawns while it is true.
     */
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
    /**
     * Reset to zero the first time a player enters the obsolete dimension after the class loads,
     * so the first ObsoletePlayer check comes a full interval after that entry.
     */
    private static int  obsoletePlayerSpawnTickCounter = 0;
    /**
     * Once true it stays true for the life of the JVM, so the counter is reset only on the first
     * entry.
     */
    private static boolean obsoleteTimerStarted = false;
    /**
     * At each firing the ObsoletePlayer spawn is attempted with no random roll; only the presence
     * checks and position search can stop it.
     */
    private static final int OBSOLETE_PLAYER_SPAWN_INTERVAL = 6000;

    // ─── OBSOLETE BOSS ENTITY SYSTEM ─────────────────────────────────────────
    private static int  tenebrisObsoleteTickCounter      = 0;
    /**
     * Tenebris, Thren and Frequency each have their own interval counter for the obsolete level,
     * and none of those branches return early.
     */
    private static final int    TENEBRIS_OBSOLETE_CHECK_INTERVAL  = 7000;
    private static final int    TENEBRIS_OBSOLETE_SPAWN_CHANCE     = 13;
    /**
     * Compared with the number of live TenebrisEntity in the obsolete level's ±10000 box.
     */
    private static final int    MAX_TENEBRIS_OBSOLETE             = 1;
    private static final double TENEBRIS_OBSOLETE_MIN_DIST        = 40.0;
    private static final double TENEBRIS_OBSOLETE_MAX_DIST        = 80.0;
    /**
     * Set after a Tenebris spawns in the obsolete level. While it is set, each check only looks
     * for one there and clears the flag when none is found.
     */
    private static boolean tenebrisObsoleteAlive = false;

    private static int  threnObsoleteTickCounter         = 0;
    private static final int    THREN_OBSOLETE_CHECK_INTERVAL     = 7000;
    /**
     * At multiplier 1 this roll succeeds with odds of 1 in 2, once the obsolete level has no live
     * Thren.
     */
    private static final int    THREN_OBSOLETE_SPAWN_CHANCE       = 2;
    private static final int    MAX_THREN_OBSOLETE                = 1;
    private static final double THREN_OBSOLETE_MIN_DIST           = 50.0;
    /**
     * The Thren band is 50 to 80 blocks, placed at y 51 by findObsoleteSpawnPos.
     */
    private static final double THREN_OBSOLETE_MAX_DIST           = 80.0;
    

    private static int  frequencyObsoleteTickCounter     = 0;
    /**
     * Frequency checks in the obsolete level run every 5000 ticks, separate from the overworld
     * Frequency ticker.
     */
    private static final int    FREQUENCY_OBSOLETE_CHECK_INTERVAL = 5000;
    private static final int    FREQUENCY_OBSOLETE_SPAWN_CHANCE   = 25;
    /**
     * Like tenebrisObsoleteAlive, this makes the next check only a presence test until no
     * FrequencyEntity is left in the obsolete level.
     */
    private static boolean frequencyObsoleteAlive = false;

    private static int  transmitObsoleteTickCounter      = 0;
    /**
     * Transmit checks in the obsolete level run every 1800 ticks and allow up to
     * MAX_TRANSMIT_OBSOLETE alive at once.
     */
    private static final int    TRANSMIT_OBSOLETE_CHECK_INTERVAL  = 1800;
    private static final int    TRANSMIT_OBSOLETE_SPAWN_CHANCE    = 6;
    private static final int    MAX_TRANSMIT_OBSOLETE             = 4;
    private static final double TRANSMIT_OBSOLETE_MIN_DIST        = 30.0;
    /**
     * Passed to findObsoleteSpawnPos, so Transmit lands 30 to 60 blocks from the target at y 51.
     */
    private static final double TRANSMIT_OBSOLETE_MAX_DIST        = 60.0;

    
    // ─── PACK BIOME RULES ─────────────────────────────────────────────────────
    private static final String[] PACK_VALID_BIOMES = {
        "taiga", "dark_forest", "forest", "birch", "old_growth",
        "spruce", "grove", "windswept_forest", "windswept_hills"
    };
    /**
     * findPackSpawnPos tests these as substrings of the biome's path, and the invalid list is
     * checked first. For example "bamboo_jungle" is rejected by "bamboo" even before "jungle",
     * while "snowy_taiga" passes on "taiga".
     */
    private static final String[] PACK_INVALID_BIOMES = {
        "jungle", "mushroom", "bamboo", "beach", "ocean", "river",
        "desert", "savanna", "badlands", "swamp", "mangrove", "nether", "end"
    };
    /**
     * buildScanBox extends the bounds of all overworld players by this many blocks on each
     * horizontal side.
     */
    private static final int SCAN_RADIUS = 128;

    /**
     * Built from overworld player positions only but used to count entities in every level, so an
     * entity in another dimension is counted only when its coordinates fall inside this box.
     */
    private static AABB cachedScanBox = null;

    /**
     * Maps each mineshaft Convex UUID to the overworld game time at which it was registered or
     * first seen by the cleanup pass.
     */
    private static final Map<UUID, Long> convexSpawnTimes   = new HashMap<>();
    /**
     * Filled by spawnAtlasEntityAroundPlayer and registerFakeMobSpawn. tickFakeMobDespawn expires
     * each entry after the time its entity type calls for.
     */
    private static final Map<UUID, Long> fakeMobSpawnTimes  = new HashMap<>();
    /**
     * 3600 ticks is 3 minutes. After that, tickFakeMobDespawn discards the mob if it is loaded and
     * one of the Atlas fake mob types.
     */
    private static final long FAKE_MOB_DESPAWN_TICKS        = 3600L;
    /**
     * Chosen for entries whose entity is an AtlasFakePlayerEntity. For those, tickFakeMobDespawn
     * only drops the map entry when the time is up and does not discard the entity.
     */
    private static final long FAKE_PLAYER_DESPAWN_TICKS     = 4800L;
    /**
     * 12000 ticks is 10 minutes. The cleanup pass runs every CLEANUP_INTERVAL ticks at most, so a
     * Convex goes at the first pass on or after that age.
     */
    private static final int  CONVEX_DESPAWN_TICKS          = 12000;


    /**
     * Maps each Galgalim UUID to its spawn time, read every tick by tickGalgalimDespawn.
     */
    private static final Map<UUID, Long> galgalimSpawnTimes = new HashMap<>();
    /**
     * 6000 ticks is 5 minutes at 20 ticks per second.
     */
    private static final long GALGALIM_DESPAWN_TICKS = 6000L;
    /**
     * enforceConvexCap discards every mineshaft Convex past the first 20 it collects across all
     * levels.
     */
    private static final int  MAX_CONVEX_MINESHAFT_STALK = 20;
    /**
     * Counted only within ±96 blocks of the chosen player, so separate players can each have up to
     * 35 nearby.
     */
    private static final int  MAX_ZERO_B_ZERO_ALGORITHM  = 35;
    /**
     * Summed over every level inside the cached scan box, leaving out Packs marked as clones.
     */
    private static final int  MAX_PACK_GLOBAL            = 20;

    /**
     * The three alive flags turn their next check into a presence test until no entity of that
     * class is found inside the scan box.
     */
    private static boolean hazelAlive     = false;
    private static boolean broadcastAlive = false;
    private static boolean frequencyAlive = false;

    // ─── HAZEL MINING SYSTEM ───────────────────────────────────────────────────
    private static final int HAZEL_MINING_CHECK_INTERVAL = 4800;
    /**
     * At multiplier 1 each qualifying level rolls with odds of 1 in 34. The player must also be
     * deep enough and out of sight of the sky.
     */
    private static final int HAZEL_MINING_SPAWN_CHANCE   = 34;
    private static final int MAX_HAZEL_MINING_GLOBAL     = 1;
    /**
     * This is the first counter in onServerTick. When it fires, the method returns before anything
     * else runs, including the scan box rebuild and the cleanup tickers.
     */
    private static int hazelMiningTickCounter            = 0;

    // ─── MISC CACHES ──────────────────────────────────────────────────────────
    private static final Map<Class<?>, Boolean> atlasExistsCache = new HashMap<>();

    /**
     * Caches the villager-nearby result per player for one tickEntitySpawns pass. It is cleared at
     * the start and end of that pass.
     */
    private static final Map<UUID, Boolean> villageCache = new HashMap<>();

    /**
     * Refreshed by onServerTick every AXIOM_ADVANCEMENT_CACHE_TTL ticks. While true,
     * tickAlgorithmAxiom skips spawning Axiom for every player.
     */
    private static boolean axiomAdvancementEarned = false;

    /**
     * These are vanilla ambient sound ids. playCaveSoundForPlayer wraps a random one as a
     * variable-range event without looking it up in the registry.
     */
    private static final ResourceLocation[] CAVE_SOUNDS = {
        ResourceLocation.withDefaultNamespace("ambient.cave"),
        ResourceLocation.withDefaultNamespace("ambient.basalt_deltas.mood"),
        ResourceLocation.withDefaultNamespace("ambient.soul_sand_valley.mood"),
        ResourceLocation.withDefaultNamespace("ambient.crimson_forest.mood"),
        ResourceLocation.withDefaultNamespace("ambient.warped_forest.mood")
    };

    /**
     * Only the presence of a key matters. isFakePlayerTimerPaused tests containsKey, and the -1
     * stored on pause is never read.
     */
    private static final Map<UUID, Integer> fakePlayerPausedTicks   = new HashMap<>();
    /**
     * Keyed by the mimicked player's UUID, so registering a second fake for the same player
     * replaces the first in this map.
     */
    private static final Map<UUID, UUID>    mimickedToFakePlayer    = new HashMap<>();
    /**
     * Holds the ticks a player has spent in the algorithm dimension. tickAlgorithmAxiom adds 20
     * per call because it runs once every 20 ticks.
     */
    private static final Map<UUID, Integer> algorithmPlayerTimer    = new HashMap<>();

    // Axiom mimic cooldowns
    private static final Map<UUID, Integer> axiomPostSpawnCooldown   = new HashMap<>();
    /**
     * Holds the overworld game time at which the player last left the algorithm dimension.
     * onPlayerChangedDimension reads and removes it on the next entry.
     */
    private static final Map<UUID, Long>    algorithmReEntryCooldown = new HashMap<>();

    private static final int AXIOM_PLAYER_TIME_THRESHOLD = 3000;
    /**
     * tickAlgorithmAxiom takes 20 off this per call, so the cooldown lasts 12000 ticks, or 10
     * minutes.
     */
    private static final int AXIOM_POST_SPAWN_COOLDOWN   = 12000;

    /**
     * Used on re-entry to shorten the Axiom timer. Leaving and coming back within this window
     * starts the timer part way through instead of at zero.
     */
    private static final long ALGORITHM_REENTRY_COOLDOWN_TICKS  = 6000L;

    private static int galgalimTickCounter = 0;
    /**
     * Galgalim checks fire every 7200 ticks, and the branch returns, so later counters do not
     * advance on that tick.
     */
    private static final int GALGALIM_CHECK_INTERVAL = 7200;
    /**
     * With adjustChance at multiplier 1 the roll succeeds with odds of 1 in 500 per overworld
     * level.
     */
    private static final int GALGALIM_SPAWN_CHANCE   = 500;
    private static final double GALGALIM_MIN_DIST    = 45.0;
    private static final double GALGALIM_MAX_DIST    = 75.0;
    private static final int     MAX_GALGALIM_GLOBAL = 1;
    /**
     * Set on spawn and cleared by the next check that finds no live Galgalim. Its timed despawn is
     * handled separately through galgalimSpawnTimes.
     */
    private static boolean galgalimAlive = false;

    /**
     * Holds the overworld game time of the last spawn near each player. It is shared by every
     * spawn type that calls canSpawnNearPlayer and markSpawnNearPlayer.
     */
    private static final Map<UUID, Long> lastSpawnNearPlayer = new HashMap<>();
    /**
     * 4800 ticks is 4 minutes between cooldown-gated spawns near the same player.
     */
    private static final long PER_PLAYER_SPAWN_COOLDOWN = 4800;
    /**
     * Holds the ticks left before each player's queued kick. tickPendingKicks subtracts one every
     * tick and acts once the count reaches zero.
     */
    private static final Map<UUID, Integer> PENDING_KICKS = new HashMap<>();

    // Allows external classes to queue a kick after the given delay
    public static void queueKick(UUID playerUUID, int delayTicks) {
        // put replaces any earlier delay for the player, unlike queueExternalDeathKick, which
        // keeps the first one.
        PENDING_KICKS.put(playerUUID, delayTicks);
    }

    // ─── ITEM BACKUP ──────────────────────────────────────────────────────────
    private static final Map<UUID, ItemStack> axiomFragmentBackup = new HashMap<>();
    /**
     * The backup maps work the same way: putBackup stores on death, the respawn handlers remove
     * the map entry, and the login handlers call takeBackup.
     */
    private static final Map<UUID, ItemStack> loreBookBackup      = new HashMap<>();

    /**
     * Keeps a backup in its map and, under key, in the dead player's persistent data, which is
     * saved with them, so a stop before they come back does not lose it.
     */
    private static void putBackup(Map<UUID, ItemStack> backups, String key, ServerPlayer player, ItemStack stack) {
        // The map holds its own copy of the stack, separate from the one the death handler then
        // clears out of its slot.
        backups.put(player.getUUID(), stack.copy());
        // stack.save needs the player's registry access to encode the item and its components.
        // takeBackup reads the tag back from this same key.
        player.getPersistentData().put(key, stack.save(player.registryAccess()));
    }

    /** The backup from its map, else the one saved with the player; empty when there is none. */
    private static ItemStack takeBackup(Map<UUID, ItemStack> backups, String key, ServerPlayer player) {
        // The in-memory entry is preferred. The persistent copy is used only when the map has
        // none, as after a server restart.
        ItemStack backup = backups.remove(player.getUUID());
        if (backup == null)
            backup = ItemStack.parseOptional(player.registryAccess(), player.getPersistentData().getCompound(key));
        // The persistent copy is removed on either path, so one login restores a backup at most
        // once.
        player.getPersistentData().remove(key);
        return backup;
    }

    // ─── SPAWN RATE MULTIPLIER & HARDMODE ──────────────────────────────────────
    
    private static double getConfigMultiplier() {
        // Any exception while reading the config value gives the neutral multiplier 1.0 instead.
        try {
            return Config.SPAWN_RATE_MULTIPLIER.get();
        } catch (Exception e) {
            return 1.0;
        }
    }

    /**
     * Any exception while reading the hardmode option counts as hardmode off.
     */
    private static boolean isHardmode() {
        try {
            return Config.ENABLE_HARDMODE.get();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The effective multiplier is the config value, doubled in hardmode. For example a config
     * value of 1.5 with hardmode gives 3.0.
     */
    private static double getEffectiveMultiplier() {
        double mult = getConfigMultiplier();
        if (isHardmode()) {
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
        // Only BASE_SPAWN_INTERVAL goes through this. For example 5400 at multiplier 2.0 gives
        // 2700, and at 500 the result of 10 is raised to the floor of 20.
        double mult = getEffectiveMultiplier();
        if (mult <= 0.001) return Integer.MAX_VALUE; // effectively disabled
        return Math.max(20, (int)(baseInterval / mult));
    }

    /**
     * Adjusts a spawn chance (1/X) based on the current spawn rate multiplier.
     * Higher multiplier = lower X = more likely to trigger.
     * Minimum chance is 1 (always triggers).
     */
    private static int adjustChance(int baseChance) {
        // For example a base of 34 at multiplier 3.0 gives (int)11.33 = 11, and 90 at 200 gives 0,
        // which is raised to 1. nextInt(1) always returns 0, so the roll always succeeds.
        double mult = getEffectiveMultiplier();
        if (mult <= 0.001) return Integer.MAX_VALUE; // effectively disabled
        return Math.max(1, (int)(baseChance / mult));
    }

    // ─── MAIN TICK ────────────────────────────────────────────────────────────
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Tick methods read the overworld's game time, so every timestamp in this class comes from
        // that one clock.
        MinecraftServer server = event.getServer();
        long now = getServerGameTime(server);
        // The Galgalim despawn runs before every early return, so it happens on each tick.
        tickGalgalimDespawn(server, now);

        // Count down the structure spawn throttle
        if (staticStructureThrottle > 0) staticStructureThrottle--;

        // The kick queues, chat actions and discard retries are drained on every tick, before any
        // counter branch can return.
        tickPendingKicks(server);
        tickChatActions(server);
        tickExternalKickQueue(server); // drain externally-queued kicks
        tickPendingDiscards(server); // Drain stale deferred equipment discards
        // disableAllSpawning stops every natural spawn below; the counters, despawns and cleanup
        // still run, and summons and the bosses' own spawns are not affected.
        boolean spawning = !Config.DISABLE_ALL_SPAWNING.get();
        // SleepPreventionHandler is ticked on every server tick, whatever the spawning flag says.
        SleepPreventionHandler.tick(server);

        // From here on most branches return after firing. Each return also skips the scan box
        // rebuild, the advancement refresh, the daytime enforcement and the despawn timers below
        // for that tick.
        if (++hazelMiningTickCounter >= HAZEL_MINING_CHECK_INTERVAL) {
            hazelMiningTickCounter = 0;
            if (spawning) tickHazelMining(server);
            return;
        }

        if (++endAtlasSitTickCounter >= END_ATLAS_SIT_CHECK_INTERVAL) {
            endAtlasSitTickCounter = 0;
            if (spawning) tickEndAtlasSit(server);
            return;
        }

        // Unlike its neighbours, this branch does not return, so the Thren counter and everything
        // after it still run on the same tick.
        if (++invalidTickCounter >= INVALID_CHECK_INTERVAL) {
            invalidTickCounter = 0;
            if (spawning) tickInvalid(server);
        }

        if (++threnTickCounter >= THREN_CHECK_INTERVAL) {
            threnTickCounter = 0;
            if (spawning) tickThren(server);
            return;
        }

        // ── Rebuild scan AABB only every SCAN_BOX_REBUILD_INTERVAL ticks ────────
        if (++scanBoxRebuildTimer >= SCAN_BOX_REBUILD_INTERVAL) {
            scanBoxRebuildTimer = 0;
            // Rebuilding every 100 ticks follows players who move without scanning each tick.
            // Entities outside the stale box are not counted until the next rebuild.
            cachedScanBox = buildScanBox(server);
        }
        // The box is null only before the first build. Branches above this line that read it fall
        // back to buildScanBox themselves.
        if (cachedScanBox == null) cachedScanBox = buildScanBox(server);

        // ── Advancement cache, refreshed every 1200 ticks ─
        if (++axiomAdvCacheTimer >= AXIOM_ADVANCEMENT_CACHE_TTL) {
            axiomAdvCacheTimer = 0;
            // Rechecked every 1200 ticks, so an earned advancement stops Axiom spawns once the
            // next refresh runs.
            axiomAdvancementEarned = hasAnyPlayerEarnedAxiomAdvancement(server);
        }

        if (++algorithmDaytimeTick >= ALGORITHM_DAYTIME_INTERVAL) {
            algorithmDaytimeTick = 0;
            // Daytime enforcement does not check the spawning flag, so the algorithm level stays
            // at noon even with spawning disabled.
            tickAlgorithmDaytime(server);
        }

        if (++algorithmAxiomTickCounter >= ALGORITHM_AXIOM_INTERVAL) {
            algorithmAxiomTickCounter = 0;
            // Axiom timers advance only while spawning is on. With spawning disabled, player
            // timers in the algorithm dimension freeze.
            if (spawning) tickAlgorithmAxiom(server);
        }

        if (++zeroBZeroTickCounter >= ZERO_B_ZERO_INTERVAL) {
            zeroBZeroTickCounter = 0;
            if (spawning) tickZeroBZero(server);
            return;
        }

        if (++algorithmPackTickCounter >= ALGORITHM_PACK_INTERVAL) {
            algorithmPackTickCounter = 0;
            if (spawning) tickAlgorithmPack(server);
            return;
        }

        if (++cleanupTickCounter >= CLEANUP_INTERVAL) {
            cleanupTickCounter = 0;
            // Cleanup is never gated by the spawning flag, so Convex despawns and the Pack and
            // Convex caps still apply.
            tickEntityCleanup(server);
            return;
        }

        if (++vexorathCheckTickCounter >= VEXORATH_CHECK_INTERVAL) {
            vexorathCheckTickCounter = 0;
            if (spawning) tickVexorath(server);
            return;
        }

        if (++hazelTickCounter >= HAZEL_CHECK_INTERVAL) {
            hazelTickCounter = 0;
            if (spawning) tickHazel(server);
            return;
        }

        if (++tenebrisTickCounter >= TENEBRIS_CHECK_INTERVAL) {
            tenebrisTickCounter = 0;
            if (spawning) tickTenebris(server);
            return;
        }

        if (++broadcastTickCounter >= BROADCAST_CHECK_INTERVAL) {
            broadcastTickCounter = 0;
            if (spawning) tickBroadcast(server);
            return;
        }

        if (++frequencyTickCounter >= FREQUENCY_CHECK_INTERVAL) {
            frequencyTickCounter = 0;
            if (spawning) tickFrequency(server);
            return;
        }

        // ── IRIS TICKER ──────────────────────────────────────────────────────
        if (++irisTickCounter >= IRIS_CHECK_INTERVAL) {
            irisTickCounter = 0;
            // Iris, Transmit, Lil Integry, ObsoletePlayer and the obsolete boss tickers do not
            // return, so several of them can fire on one tick.
            if (spawning) tickIris(server);
        }

        // ── TRANSMIT OBSOLETE TICKER ──────────────────────────────────────────
        if (++transmitObsoleteTickCounter >= TRANSMIT_OBSOLETE_CHECK_INTERVAL) {
            transmitObsoleteTickCounter = 0;
            if (spawning) tickTransmitObsolete(server);
        }

        // Runs only on ticks when no earlier branch returned. Iris expiry can therefore come a
        // little after the 8400-tick lifetime.
        tickIrisDespawn(server, now);

        // ── LIL INTEGRY OBSOLETE TICKER ──────────────────────────────────────
        if (++lilIntegryTickCounter >= LIL_INTEGRY_CHECK_INTERVAL) {
            lilIntegryTickCounter = 0;
            if (spawning) tickLilIntegryObsolete(server);
        }

            // ── OBSOLETE PLAYER SPAWN TICKER ──────────────────────────────────────
                if (++obsoletePlayerSpawnTickCounter >= OBSOLETE_PLAYER_SPAWN_INTERVAL) {
                    obsoletePlayerSpawnTickCounter = 0;
                    // The counter keeps counting even before any player has entered the obsolete
                    // dimension. The reset on first entry only restarts it.
                    if (spawning) tickObsoletePlayerSpawn(server);
                }

        // ── OBSOLETE BOSS ENTITY TICKERS ─────────────────────────────────────
        if (++tenebrisObsoleteTickCounter >= TENEBRIS_OBSOLETE_CHECK_INTERVAL) {
            tenebrisObsoleteTickCounter = 0;
            if (spawning) tickTenebrisObsolete(server);
        }
        if (++threnObsoleteTickCounter >= THREN_OBSOLETE_CHECK_INTERVAL) {
            threnObsoleteTickCounter = 0;
            if (spawning) tickThrenObsolete(server);
        }
        if (++frequencyObsoleteTickCounter >= FREQUENCY_OBSOLETE_CHECK_INTERVAL) {
            frequencyObsoleteTickCounter = 0;
            if (spawning) tickFrequencyObsolete(server);
        }

        if (++fakePlayerTickCounter >= FAKE_PLAYER_CHECK_INTERVAL) {
            fakePlayerTickCounter = 0;
            if (spawning) tickFakePlayer(server);
            return;
        }

        if (++packTickCounter >= PACK_CHECK_INTERVAL) {
            packTickCounter = 0;
            if (spawning) tickPack(server);
            return;
        }

        if (++nearbyTickCounter >= NEARBY_CHECK_INTERVAL) {
            nearbyTickCounter = 0;
            if (spawning) tickNearby(server);
            return;
        }

        if (++stalkerTickCounter >= STALKER_CHECK_INTERVAL) {
            stalkerTickCounter = 0;
            if (spawning) tickAtlasStalker(server);
            return;
        }

        if (++galgalimTickCounter >= GALGALIM_CHECK_INTERVAL) {
            galgalimTickCounter = 0;
            if (spawning) tickGalgalim(server);
            return;
        }

        // The interval is recomputed on every tick that reaches here, so a config change takes
        // effect at once. At multiplier 2 this gives 2700.
        int spawnInterval = adjustInterval(BASE_SPAWN_INTERVAL);
        if (++spawnTickCounter >= spawnInterval) {
            spawnTickCounter = 0;
            if (spawning) tickEntitySpawns(server);
        }
    }

    private static boolean canSpawnNearPlayer(ServerPlayer player) {
        // A player with no recorded spawn has never had one near them and is always allowed.
        Long last = lastSpawnNearPlayer.get(player.getUUID());
        if (last == null) return true;
        long now = getServerGameTime(player.getServer());
        // Example: last spawn at game time 1000 and cooldown 4800. At 5799 the difference is 4799,
        // so spawning is blocked. From 5800 on it is allowed.
        // A recorded time later than now comes from another world's clock and does not block.
        return now < last || now - last >= PER_PLAYER_SPAWN_COOLDOWN;
    }
    /**
     * Stamps the overworld time. Any later call to canSpawnNearPlayer for this player, from any
     * spawn type, is blocked for PER_PLAYER_SPAWN_COOLDOWN ticks.
     */
    private static void markSpawnNearPlayer(ServerPlayer player) {
        lastSpawnNearPlayer.put(player.getUUID(), getServerGameTime(player.getServer()));
    }


    // =========================================================
    // SHARED HELPERS
    // =========================================================

    private static void tickPendingKicks(MinecraftServer server) {
        // All delays are counted down first, then entries at zero or below fire. A delay of 1
        // fires on the next server tick, and so does a delay of 0 or less.
        if (PENDING_KICKS.isEmpty()) return;
        PENDING_KICKS.replaceAll((uuid, ticks) -> ticks - 1);
        PENDING_KICKS.entrySet().removeIf(entry -> {
            if (entry.getValue() <= 0) {
                // A player who is offline when the count runs out is not found, and the entry is
                // dropped without any action.
                ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
                if (player != null) {
                    // The death lock packet is sent even when kicking is disabled in the config,
                    // so the client is always released.
                    com.jalviren.array.network.ModNetwork.sendDeathLockPacket(player, false);
                    if (Config.ENABLE_KICKING.get()) {
                        player.connection.disconnect(
                                Component.literal("§f§lERROR.PLAYER.NOT_FOUND"));
                    }
                }
                return true;
            }
            return false;
        });
    }

    private static AABB buildScanBox(MinecraftServer server) {
        // The bounds start inverted, so the first player sets all four edges.
        double minX = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        boolean any = false;
        ServerLevel overworld = server.overworld();
        if (overworld != null) {
            // Only overworld players widen the box. For example, players at x 0 and x 500 give x
            // from -128 to 628, which also covers the ground between them.
            for (ServerPlayer p : overworld.players()) {
                minX = Math.min(minX, p.getX() - SCAN_RADIUS);
                minZ = Math.min(minZ, p.getZ() - SCAN_RADIUS);
                maxX = Math.max(maxX, p.getX() + SCAN_RADIUS);
                maxZ = Math.max(maxZ, p.getZ() + SCAN_RADIUS);
                any = true;
            }
        }
        // With no overworld players the result is a 2 by 2 column at the origin, so entity counts
        // taken with it find only entities near 0, 0.
        return any
                ? new AABB(minX, -64, minZ, maxX, 320, maxZ)
                : new AABB(-1, -64, -1, 1, 320, 1);
    }

    private static AABB playerScanBox(ServerPlayer player) {
        // A per-player box reaching 96 blocks in x and z over the full height from -64 to 320,
        // used for ZeroBZero caps.
        return new AABB(
                player.getX() - 96, -64, player.getZ() - 96,
                player.getX() + 96, 320, player.getZ() + 96);
    }

    private static void tickEntityCleanup(MinecraftServer server) {
        // Runs below the null guard in onServerTick, so the cached box is already built.
        AABB scanBox = cachedScanBox;
        long now = getServerGameTime(server);

        for (ServerLevel level : server.getAllLevels()) {

            // Only mineshaft Convex entities are timed here. Other Convex types of the same class
            // are left out by the entity type check.
            List<ConvexEntity> convexHere = level.getEntitiesOfClass(
                    ConvexEntity.class, scanBox,
                    e -> e.isAlive() && !e.isRemoved()
                            && e.getType() == ModEntities.CONVEX_MINESHAFT_STALK.get());

            for (ConvexEntity convex : convexHere) {
                UUID uid = convex.getUUID();
                // A Convex that was never registered starts its clock when this pass first sees
                // it. For example, first seen at 10000, it is discarded by the first pass at or
                // after 22000.
                convexSpawnTimes.putIfAbsent(uid, now);
                if (now - convexSpawnTimes.get(uid) >= CONVEX_DESPAWN_TICKS) {
                    convex.discard();
                    convexSpawnTimes.remove(uid);
                }
            }

            // Clones are left out of the count, so only original Packs are subject to the cap of
            // 20 below.
            List<PackEntity> packAll = level.getEntitiesOfClass(
                    PackEntity.class, scanBox,
                    e -> e.isAlive() && !e.isRemoved() && !e.isClone());

            // The limit applies per level, in the order getEntitiesOfClass returns. Everything
            // from the 21st Pack on is discarded.
            for (int i = 20; i < packAll.size(); i++) {
                packAll.get(i).discard();
            }
        }

        tickFakeMobDespawn(server, now);

        // Each map is pruned only once it grows past its size here. Below that size, stale entries
        // stay until their own timers remove them.
        if (convexSpawnTimes.size() > 20)  pruneStaleMap(server, convexSpawnTimes);
        if (fakeMobSpawnTimes.size() > 50) pruneStaleMap(server, fakeMobSpawnTimes);
        if (galgalimSpawnTimes.size() > 5) pruneStaleMap(server, galgalimSpawnTimes);

        // 19200 ticks is four times the spawn cooldown, so any entry removed here is far too old
        // to block a spawn.
        if (lastSpawnNearPlayer.size() > 50) {
            lastSpawnNearPlayer.entrySet().removeIf(e ->
                    now - e.getValue() > 19200L);
        }

        // The cap runs after the age-based discards, so Convex entities removed above are not
        // counted against it.
        enforceConvexCap(server);
    }

    private static void enforceConvexCap(MinecraftServer server) {
        // Collects mineshaft Convex entities from every level inside the cached box. Order follows
        // level iteration, then each query's result.
        List<ConvexEntity> all = new java.util.ArrayList<>();
        for (ServerLevel sl : server.getAllLevels()) {
            all.addAll(sl.getEntitiesOfClass(
                    ConvexEntity.class, cachedScanBox,
                    e -> e.isAlive() && !e.isRemoved()
                            && e.getType() == ModEntities.CONVEX_MINESHAFT_STALK.get()));
        }
        // The first 20 collected are kept, and every later one is discarded and removed from the
        // spawn-time map.
        for (int i = MAX_CONVEX_MINESHAFT_STALK; i < all.size(); i++) {
            all.get(i).discard();
            convexSpawnTimes.remove(all.get(i).getUUID());
        }
    }

    private static void tickFakeMobDespawn(MinecraftServer server, long now) {
        if (fakeMobSpawnTimes.isEmpty()) return;
        Iterator<Map.Entry<UUID, Long>> iter = fakeMobSpawnTimes.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<UUID, Long> entry = iter.next();
            UUID uid = entry.getKey();
            long spawnedAt = entry.getValue();
            // Each entry is looked up in every level. found stays null when the entity is gone or
            // not loaded.
            Entity found = null;
            for (ServerLevel sl : server.getAllLevels()) {
                Entity e = sl.getEntity(uid);
                if (e != null) { found = e; break; }
            }
            // An entry whose entity is not found gets the shorter mob time, since the instanceof
            // test fails on null.
            long despawnTicks = (found instanceof com.jalviren.array.entity.passive.AtlasFakePlayerEntity)
                    ? FAKE_PLAYER_DESPAWN_TICKS : FAKE_MOB_DESPAWN_TICKS;
            // An expired entry is removed in every case. A matching loaded Atlas mob is discarded,
            // while fake players and unloaded entities only lose their entry.
            if (now - spawnedAt >= despawnTicks) {
                if (found != null && !found.isRemoved()
                        && !(found instanceof com.jalviren.array.entity.passive.AtlasFakePlayerEntity)
                        && isFakeMobEntity(found)) {
                    found.discard();
                }
                iter.remove();
            }
        }
    }

    // =========================================================
    // RANDOM NEARBY
    // =========================================================

    private static void tickNearby(MinecraftServer server) {
        for (ServerLevel level : server.getAllLevels()) {
            if (!level.dimension().equals(Level.OVERWORLD)) continue;
            // Nearby spawns only at night. level.isDay() skips the whole level during the day.
            if (level.isDay()) continue;
            if (level.players().isEmpty()) continue;

            AABB box = cachedScanBox != null ? cachedScanBox : buildScanBox(server);
            // Counts Nearby entities in this level only, inside the overworld-based scan box.
            long count = level.getEntitiesOfClass(NearbyEntity.class, box,
                    e -> e.isAlive() && !e.isRemoved()).size();
            if (count >= MAX_NEARBY_GLOBAL) continue;

            // The chance roll comes after the cap check, so a full cap uses no random number.
            if (level.getRandom().nextInt(adjustChance(NEARBY_SPAWN_CHANCE)) != 0) continue;

            List<ServerPlayer> eligible = getEligible(level);
            if (eligible.isEmpty()) continue;

            ServerPlayer target = eligible.get(
                    level.getRandom().nextInt(eligible.size()));
            if (!canSpawnNearPlayer(target)) continue;

            // The last argument requires sky visibility, so the spot is 45 to 60 blocks away on
            // open ground.
            BlockPos pos = findSurfacePos(level, target.blockPosition(),
                    NEARBY_MIN_DIST, NEARBY_MAX_DIST, true);
            if (pos == null) continue;

            NearbyEntity nearby = ModEntities.NEARBY.get().create(level);
            if (nearby == null) continue;

            nearby.moveTo(
                    pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5,
                    level.getRandom().nextFloat() * 360.0F, 0.0F);
            nearby.setPersistenceRequired();
            // setupVariant is called before addFreshEntity, so the variant is set when the entity
            // joins the level.
            nearby.setupVariant();
            level.addFreshEntity(nearby);

            markSpawnNearPlayer(target);
            System.out.println("[BrokenArray] Spawned Nearby at "
                    + pos.getX() + ", " + pos.getY() + ", " + pos.getZ());
        }
    }

    // =========================================================
    // INVALID ENTITY SPAWNING
    // =========================================================

    private static void tickInvalid(MinecraftServer server) {
        // Each spawn block below is independent. After one succeeds, markSpawnNearPlayer blocks
        // that same player for any later block that picks them in this pass.
        for (ServerLevel level : server.getAllLevels()) {
            if (!level.dimension().equals(Level.OVERWORLD)) continue;
            if (level.players().isEmpty()) continue;

            List<ServerPlayer> eligible = getEligible(level);
            if (eligible.isEmpty()) continue;

            // --- InvalidScare (at the player's position) ---
            if (countInvalidGlobally(server, InvalidScareEntity.class) < MAX_INVALID_SCARE) {
                if (level.getRandom().nextInt(adjustChance(INVALID_SCARE_CHANCE)) == 0) {
                    ServerPlayer target = eligible.get(
                            level.getRandom().nextInt(eligible.size()));
                    // isPlayerAtSurface needs the player in the overworld, at y 0 or above, within
                    // one block of the surface height and under open sky.
                    if (canSpawnNearPlayer(target) && isPlayerAtSurface(target)) {
                        BlockPos spawnPos = target.blockPosition();
                        Entity scare = ModEntities.INVALID_SCARE.get().create(level);
                        if (scare != null) {
                            // The scare takes the target's own yaw, so it faces the same way as
                            // the player.
                            scare.moveTo(spawnPos.getX() + 0.5, spawnPos.getY(),
                                    spawnPos.getZ() + 0.5, target.getYRot(), 0.0f);
                            if (scare instanceof Mob mob) mob.setPersistenceRequired();
                            level.addFreshEntity(scare);
                            markSpawnNearPlayer(target);
                            System.out.println("[BrokenArray] Spawned InvalidScare at player "
                                    + target.getName().getString());
                        }
                    }
                }
            }

            // --- InvalidBase (10–80 blocks from player) ---
            if (countInvalidGlobally(server, InvalidBaseEntity.class) < MAX_INVALID_BASE) {
                if (level.getRandom().nextInt(adjustChance(INVALID_BASE_CHANCE)) == 0) {
                    ServerPlayer target = eligible.get(
                            level.getRandom().nextInt(eligible.size()));
                    if (canSpawnNearPlayer(target) && isPlayerAtSurface(target)) {
                        // InvalidBase needs natural ground such as grass, stone, dirt or sand,
                        // open air and sky.
                        BlockPos pos = findInvalidBaseSurfacePos(level, target);
                        if (pos != null) {
                            spawnInvalid(level, ModEntities.INVALID_BASE.get(), pos);
                            // InvalidBase is the only invalid spawn in this method that also plays
                            // a cave sound for the target.
                            playCaveSoundForPlayer(level, target);
                            markSpawnNearPlayer(target);
                            System.out.println("[BrokenArray] Spawned InvalidBase at "
                                    + pos.getX() + ", " + pos.getY() + ", " + pos.getZ());
                        }
                    }
                }
            }

            // --- InvalidScare (5–20 blocks from player) ---
            if (countInvalidGlobally(server, InvalidScareEntity.class) < MAX_INVALID_SCARE) {
                if (level.getRandom().nextInt(adjustChance(INVALID_SCARE_CHANCE)) == 0) {
                    ServerPlayer target = eligible.get(
                            level.getRandom().nextInt(eligible.size()));
                    if (canSpawnNearPlayer(target) && isPlayerAtSurface(target)) {
                        BlockPos pos = findSurfacePos(level,
                                target.blockPosition(), INVALID_SCARE_MIN_DIST, INVALID_SCARE_MAX_DIST, true);
                        // The candidate from findSurfacePos, which uses the WORLD_SURFACE
                        // heightmap, is checked again with isAtSurface, which uses the
                        // MOTION_BLOCKING_NO_LEAVES heightmap.
                        if (pos != null && isAtSurface(level, pos)) {
                            spawnInvalid(level, ModEntities.INVALID_SCARE.get(), pos);
                            markSpawnNearPlayer(target);
                            System.out.println("[BrokenArray] Spawned InvalidScare at "
                                    + pos.getX() + ", " + pos.getY() + ", " + pos.getZ());
                        }
                    }
                }
            }

            // --- Invalidd (48–55 blocks from player) ---
            if (countInvalidGlobally(server, InvalidChaseEntity.class) < MAX_INVALIDD) {
                if (level.getRandom().nextInt(adjustChance(INVALIDD_CHANCE)) == 0) {
                    ServerPlayer target = eligible.get(
                            level.getRandom().nextInt(eligible.size()));
                    if (canSpawnNearPlayer(target) && isPlayerAtSurface(target)) {
                        BlockPos pos = findSurfacePos(level,
                                target.blockPosition(), INVALIDD_MIN_DIST, INVALIDD_MAX_DIST, true);
                        if (pos != null && isAtSurface(level, pos)) {
                            spawnInvalid(level, ModEntities.INVALIDD.get(), pos);
                            markSpawnNearPlayer(target);
                            System.out.println("[BrokenArray] Spawned Invalidd at "
                                    + pos.getX() + ", " + pos.getY() + ", " + pos.getZ());
                        }
                    }
                }
            }

            // --- InvalidHereIAm (4–10 blocks from player) ---
            if (countInvalidGlobally(server, InvalidHereIAmEntity.class) < MAX_INVALID_HEREIAM) {
                if (level.getRandom().nextInt(adjustChance(INVALID_HEREIAM_CHANCE)) == 0) {
                    ServerPlayer target = eligible.get(
                            level.getRandom().nextInt(eligible.size()));
                    if (canSpawnNearPlayer(target) && isPlayerAtSurface(target)) {
                        BlockPos pos = findSurfacePos(level,
                                target.blockPosition(), INVALID_HEREIAM_MIN_DIST, INVALID_HEREIAM_MAX_DIST, true);
                        if (pos != null && isAtSurface(level, pos)) {
                            spawnInvalid(level, ModEntities.INVALID_HEREIAM.get(), pos);
                            markSpawnNearPlayer(target);
                            System.out.println("[BrokenArray] Spawned InvalidHereIAm at "
                                    + pos.getX() + ", " + pos.getY() + ", " + pos.getZ());
                        }
                    }
                }
            }

            // --- InvalidWatching (48–55 blocks out, 40–60 blocks above the surface) ---
            if (countInvalidGlobally(server, InvalidWatchingEntity.class) < MAX_INVALID_WATCHING) {
                if (level.getRandom().nextInt(adjustChance(INVALID_WATCHING_CHANCE)) == 0) {
                    ServerPlayer target = eligible.get(
                            level.getRandom().nextInt(eligible.size()));
                    if (canSpawnNearPlayer(target) && isPlayerAtSurface(target)) {
                        BlockPos pos = findInvalidWatchingPos(level, target);
                        if (pos != null) {
                            spawnInvalid(level, ModEntities.INVALID_WATCHING.get(), pos);
                            markSpawnNearPlayer(target);
                            System.out.println("[BrokenArray] Spawned InvalidWatching at "
                                    + pos.getX() + ", " + pos.getY() + ", " + pos.getZ());
                        }
                    }
                }
            }

        }
    }

    // =========================================================
    // SURFACE CHECKS
    // =========================================================

    private static boolean isAtSurface(ServerLevel level, BlockPos pos) {
        // Any level other than the overworld is never treated as surface.
        if (!level.dimension().equals(Level.OVERWORLD)) return false;
        if (pos.getY() < 0) return false;
        int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                pos.getX(), pos.getZ());
        // A position up to one block below the heightmap top passes. For example, with a surface
        // of 70, y 69 passes and y 68 fails.
        if (pos.getY() < surfaceY - 1) return false;
        return level.canSeeSky(pos);
    }

    private static boolean isPlayerAtSurface(ServerPlayer player) {
        // The player's level must be a ServerLevel, otherwise the result is false.
        if (player.level() instanceof ServerLevel sl)
            return isAtSurface(sl, player.blockPosition());
        return false;
    }

    // =========================================================
    // INVALID SPAWN HELPERS
    // =========================================================

    private static <T extends Entity> long countInvalidGlobally(
            MinecraftServer server, Class<T> cls) {
        // Sums live entities of the class over every level, all inside the one overworld-based
        // box.
        AABB box = cachedScanBox != null ? cachedScanBox : buildScanBox(server);
        long count = 0L;
        for (ServerLevel sl : server.getAllLevels())
            count += sl.getEntitiesOfClass(cls, box,
                    e -> e.isAlive() && !e.isRemoved()).size();
        return count;
    }

    private static void spawnInvalid(ServerLevel level,
                                     net.minecraft.world.entity.EntityType<?> type,
                                     BlockPos pos) {
        Entity entity = type.create(level);
        // A null from create ends the call without spawning and without telling the caller.
        if (entity == null) return;
        entity.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5,
                level.getRandom().nextFloat() * 360.0f, 0.0f);
        // Only Mob subclasses can be marked persistent. Other entity kinds are added without it.
        if (entity instanceof Mob mob) mob.setPersistenceRequired();
        level.addFreshEntity(entity);
    }

    @Nullable
    private static BlockPos findInvalidWatchingPos(ServerLevel level, ServerPlayer player) {
        for (int attempt = 0; attempt < 12; attempt++) {
            double angle = level.getRandom().nextDouble() * Math.PI * 2;
            double hDist  = INVALID_WATCHING_MIN_DIST + level.getRandom().nextDouble() * 7.0;
            // The int cast truncates toward zero and can pull a point inward. For example, player
            // x 0.5, angle 0 and distance 48.2 give x 48, which is 47.5 away and fails the check
            // below.
            int x = (int)(player.getX() + Math.cos(angle) * hDist);
            int z = (int)(player.getZ() + Math.sin(angle) * hDist);
            double dx = x - player.getX(); double dz = z - player.getZ();
            if (dx*dx + dz*dz < INVALID_WATCHING_MIN_DIST*INVALID_WATCHING_MIN_DIST) continue;
            int surfaceY = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
            // Columns with a surface at or below 0, or at 310 or above, are skipped to keep room
            // for the added height.
            if (surfaceY <= 0 || surfaceY >= 310) continue;
            double heightAbove = INVALID_WATCHING_MIN_HEIGHT + level.getRandom().nextDouble() * 20.0;
            // For example, a surface of 70 and a heightAbove of 52.9 give y 122.
            int y = surfaceY + (int) heightAbove;
            if (y >= 320) continue;
            BlockPos pos = new BlockPos(x, y, z);
            if (!level.getBlockState(pos).isAir()) continue;
            // The spot and the block under it must both be air, so the watcher hangs in open
            // space.
            if (!level.getBlockState(pos.below()).isAir()) continue;
            return pos;
        }
        return null;
    }

    @Nullable
    private static BlockPos findInvalidBaseSurfacePos(ServerLevel level, ServerPlayer player) {
        for (int attempt = 0; attempt < 12; attempt++) {
            double angle = level.getRandom().nextDouble() * Math.PI * 2;
            // The distance is 10 plus up to 70 blocks. The recheck below catches points that
            // truncation pulls under 10.
            double dist  = INVALID_BASE_MIN_DIST + level.getRandom().nextDouble() * 70.0;
            int x = (int)(player.getX() + Math.cos(angle) * dist);
            int z = (int)(player.getZ() + Math.sin(angle) * dist);
            double dx = x - player.getX(); double dz = z - player.getZ();
            if (dx*dx + dz*dz < INVALID_BASE_MIN_DIST*INVALID_BASE_MIN_DIST) continue;
            // WORLD_SURFACE gives the first block above the highest non-air block, so pos.below()
            // is that topmost block.
            int y = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
            if (y <= 0 || y >= 319) continue;
            BlockPos pos = new BlockPos(x, y, z);
            net.minecraft.world.level.block.state.BlockState ground = level.getBlockState(pos.below());
            boolean validGround = ground.is(Blocks.GRASS_BLOCK) || ground.is(Blocks.STONE)
                    || ground.is(Blocks.COBBLESTONE) || ground.is(Blocks.MOSSY_COBBLESTONE)
                    || ground.is(Blocks.DIRT) || ground.is(Blocks.COARSE_DIRT)
                    || ground.is(Blocks.ROOTED_DIRT) || ground.is(Blocks.SAND) || ground.is(Blocks.RED_SAND);
            if (!validGround) continue;
            if (!level.getBlockState(pos).isAir()) continue;
            if (!level.getFluidState(pos).isEmpty()) continue;
            // Sky visibility makes sure the ground is truly open, not under a roof.
            if (!level.canSeeSky(pos)) continue;
            return pos;
        }
        return null;
    }


    private static void tickIris(MinecraftServer server) {
        // Iris is gated on Axiom being beaten. Without the saved flag, any online player holding
        // an AxiomFragmentItem in any inventory slot sets it permanently.
        if (!AxiomBeatenSavedData.hasBeenBeaten(server)) {
            boolean anyoneBeaten = false;
            for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
                // getContainerSize covers the main, armor and offhand slots of the player
                // inventory.
                for (int i = 0; i < sp.getInventory().getContainerSize(); i++) {
                    if (sp.getInventory().getItem(i).getItem()
                            instanceof com.jalviren.array.item.AxiomFragmentItem) {
                        anyoneBeaten = true; break;
                    }
                }
                if (anyoneBeaten) break;
            }
            if (!anyoneBeaten) return;
            AxiomBeatenSavedData.markBeaten(server);
        }

        // While an Iris is believed alive, the check only confirms it and does not spawn another.
        if (irisAlive) {
            if (!entityExistsGlobally(server, IrisEntity.class)) irisAlive = false;
            return;
        }

        // adjustChance(25) gives odds of 1 in 25 per overworld level at multiplier 1.
        int chance = adjustChance(25);
        for (ServerLevel level : server.getAllLevels()) {
            if (!level.dimension().equals(Level.OVERWORLD)) continue;
            if (level.players().isEmpty()) continue;
            AABB box = cachedScanBox != null ? cachedScanBox : buildScanBox(server);
            long count = level.getEntitiesOfClass(IrisEntity.class, box,
                    e -> e.isAlive() && !e.isRemoved()).size();
            if (count >= MAX_IRIS_GLOBAL) continue;
            if (level.getRandom().nextInt(chance) != 0) continue;

            List<ServerPlayer> eligible = getEligible(level);
            if (eligible.isEmpty()) continue;
            ServerPlayer target = eligible.get(
                    level.getRandom().nextInt(eligible.size()));
            if (!canSpawnNearPlayer(target)) continue;
            BlockPos pos = findIrisSpawnPos(level, target);
            if (pos == null) continue;
            IrisEntity iris = ModEntities.IRIS.get().create(level);
            if (iris == null) continue;
            iris.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5,
                    level.getRandom().nextFloat() * 360.0F, 0.0F);
            iris.setPersistenceRequired();
            level.addFreshEntity(iris);
            // The spawn time is recorded so tickIrisDespawn can remove the Iris after
            // IRIS_LIFETIME_TICKS.
            irisSpawnTimes.put(iris.getUUID(), getServerGameTime(server));
            markSpawnNearPlayer(target);
            System.out.println("[BrokenArray] Spawned Iris at "
                    + pos.getX() + ", " + pos.getY() + ", " + pos.getZ());
            irisAlive = true;
            return;
        }
    }

    private static void tickIrisDespawn(MinecraftServer server, long now) {
        if (irisSpawnTimes.isEmpty()) return;
        Iterator<Map.Entry<UUID, Long>> iter = irisSpawnTimes.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<UUID, Long> entry = iter.next();
            UUID uid = entry.getKey();
            // Entries younger than the lifetime are left alone. For example, an Iris spawned at
            // 1000 stays until 9400.
            if (now - entry.getValue() < IRIS_LIFETIME_TICKS) continue;
            boolean found = false;
            for (ServerLevel sl : server.getAllLevels()) {
                Entity e = sl.getEntity(uid);
                if (e instanceof IrisEntity iris && iris.isAlive() && !iris.isRemoved()) {
                    iris.discard(); found = true; break;
                }
            }
            // The entry is dropped even when no live Iris was found, for example because its chunk
            // was not loaded.
            iter.remove();
            if (found) System.out.println("[BrokenArray] Iris despawned after 7 minutes");
        }
    }


    // Mineshaft Convex spawn cap — max alive at the same time across all dimensions
    private static final int CONVEX_SPAWN_CAP = 20;

    // Per-player timer in ticks before Axiom can spawn near them in Algorithm
    private static final int AXIOM_PLAYER_TIMER_TICKS = 3000;


    /**
     * Finds a valid iris spawn position — grass block floor, air above, open sky.
     * Tries 15 random positions between 35-55 blocks from the player.
     * Returns null if no valid position found.
     */
    @Nullable
    private static BlockPos findIrisSpawnPos(ServerLevel level, ServerPlayer player) {
        for (int attempt = 0; attempt < 15; attempt++) {
            double angle = level.getRandom().nextDouble() * Math.PI * 2;
            // The distance is 35 plus up to 20 blocks, giving 35 to 55.
            double dist  = IRIS_MIN_DIST + level.getRandom().nextDouble() * 20;
            int    x     = (int)(player.getX() + Math.cos(angle) * dist);
            int    z     = (int)(player.getZ() + Math.sin(angle) * dist);

            // Skip if too close horizontally
            double dx = x - player.getX(), dz = z - player.getZ();
            if (dx * dx + dz * dz < IRIS_MIN_DIST * IRIS_MIN_DIST) continue;

            // Get surface height using motion blocking (ignores leaves)
            int y = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            if (y <= 0 || y >= 319) continue;

            // The heightmap value is the first free block, so the floor is one below it.
            BlockPos floor = new BlockPos(x, y - 1, z);
            BlockPos spawn = new BlockPos(x, y, z);

            // Must be grass block floor, open air above, and can see sky
            if (level.getBlockState(floor).is(net.minecraft.world.level.block.Blocks.GRASS_BLOCK)
                    && level.getBlockState(spawn).isAir()
                    && level.canSeeSky(spawn)) {
                return spawn;
            }
        }
        return null;
    }

    /** Records that Obsolete has been beaten. */
    public static void markObsoleteBeaten(net.minecraft.server.MinecraftServer server) {
        // Stored in world saved data. tickObsoletePlayerSpawn checks it and stops spawning
        // ObsoletePlayer for good.
        com.jalviren.array.world.ObsoleteBeatenSavedData.markBeaten(server);
    }

    private static void tickObsoletePlayerSpawn(net.minecraft.server.MinecraftServer server) {
        // Both active flags and the saved beaten state must be clear before an ObsoletePlayer can
        // spawn.
        if (obsoletePlayerActive) return;
        if (obsoleteActive) return;
        if (com.jalviren.array.world.ObsoleteBeatenSavedData.hasBeenBeaten(server)) return;

        ServerLevel obsolete = server.getLevel(ObsoleteDimension.OBSOLETE_DIM);
        if (obsolete == null) return;
        if (obsolete.players().isEmpty()) return;

        // The query box covers x and z from -10000 to 10000 and y from 0 to 384. Entities outside
        // it or in unloaded chunks are not seen.
        AABB scanArea = new AABB(-10000, 0, -10000, 10000, 384, 10000);

        boolean obsoleteExists = !obsolete.getEntitiesOfClass(ObsoleteEntity.class, scanArea,
            e -> e.isAlive() && !e.isRemoved()).isEmpty();
        // Nothing spawns while an Obsolete boss or another ObsoletePlayer is alive in this box.
        if (obsoleteExists) return;

        boolean playerExists = !obsolete.getEntitiesOfClass(ObsoletePlayerEntity.class, scanArea,
            e -> e.isAlive() && !e.isRemoved()).isEmpty();
        if (playerExists) return;

        List<ServerPlayer> eligible = getEligible(obsolete);
        if (eligible.isEmpty()) return;

        ServerPlayer target = eligible.get(obsolete.getRandom().nextInt(eligible.size()));
        // ObsoletePlayer lands 60 to 100 blocks from the target. No per-player cooldown is checked
        // or recorded.
        net.minecraft.core.BlockPos pos = findObsoleteSpawnPos(obsolete, target, 60, 100);
        if (pos == null) return;

        ObsoletePlayerEntity player =
            com.jalviren.array.entity.ModEntities.OBSOLETE_PLAYER.get().create(obsolete);
        if (player == null) return;

        player.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5,
            obsolete.getRandom().nextFloat() * 360f, 0);
        player.setPersistenceRequired();
        obsolete.addFreshEntity(player);
        System.out.println("[BrokenArray] Spawned ObsoletePlayer in Obsolete at "
            + pos.getX() + ", " + pos.getY() + ", " + pos.getZ());
    }

    private static void tickLilIntegryObsolete(net.minecraft.server.MinecraftServer server) {
        ServerLevel obsolete = server.getLevel(ObsoleteDimension.OBSOLETE_DIM);
        if (obsolete == null) return;
        if (obsolete.players().isEmpty()) return;

        AABB box = new AABB(-10000, 0, -10000, 10000, 384, 10000);
        long count = obsolete.getEntitiesOfClass(LilIntegryEntity.class, box,
            e -> e.isAlive() && !e.isRemoved()).size();
        if (count >= MAX_LIL_INTEGRY_OBSOLETE) return;

        // The roll comes after the cap check. A full count of 10 skips it.
        if (obsolete.getRandom().nextInt(adjustChance(LIL_INTEGRY_SPAWN_CHANCE)) != 0) return;

        List<ServerPlayer> eligible = getEligible(obsolete);
        if (eligible.isEmpty()) return;

        ServerPlayer target = eligible.get(obsolete.getRandom().nextInt(eligible.size()));
        // Unlike the other obsolete spawns here, no cooldown is checked or recorded. A player
        // under cooldown can still get a Lil Integry nearby.
        net.minecraft.core.BlockPos pos = findObsoleteSpawnPos(obsolete, target, LIL_INTEGRY_MIN_DIST, LIL_INTEGRY_MAX_DIST);
        if (pos == null) return;

        LilIntegryEntity lil =
            com.jalviren.array.entity.ModEntities.LIL_INTEGRY.get().create(obsolete);
        if (lil == null) return;

        lil.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5,
            obsolete.getRandom().nextFloat() * 360f, 0);
        obsolete.addFreshEntity(lil);
        System.out.println("[BrokenArray] Spawned Lil Integry in Obsolete at "
            + pos.getX() + ", " + pos.getY() + ", " + pos.getZ());
    }

    private static void tickTransmitObsolete(net.minecraft.server.MinecraftServer server) {
        ServerLevel obsolete = server.getLevel(ObsoleteDimension.OBSOLETE_DIM);
        if (obsolete == null) return;
        if (obsolete.players().isEmpty()) return;

        AABB box = new AABB(-10000, 0, -10000, 10000, 384, 10000);
        long count = obsolete.getEntitiesOfClass(TransmitEntity.class, box,
            e -> e.isAlive() && !e.isRemoved()).size();
        if (count >= MAX_TRANSMIT_OBSOLETE) return;

        // At multiplier 1 the roll succeeds with odds of 1 in 6 while fewer than four Transmit are
        // alive.
        if (obsolete.getRandom().nextInt(adjustChance(TRANSMIT_OBSOLETE_SPAWN_CHANCE)) != 0) return;

        List<ServerPlayer> eligible = getEligible(obsolete);
        if (eligible.isEmpty()) return;

        ServerPlayer target = eligible.get(obsolete.getRandom().nextInt(eligible.size()));
        net.minecraft.core.BlockPos pos = findObsoleteSpawnPos(obsolete, target, TRANSMIT_OBSOLETE_MIN_DIST, TRANSMIT_OBSOLETE_MAX_DIST);
        if (pos == null) return;

        TransmitEntity transmit =
            com.jalviren.array.entity.ModEntities.TRANSMIT.get().create(obsolete);
        if (transmit == null) return;

        transmit.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5,
            obsolete.getRandom().nextFloat() * 360f, 0);
        transmit.setPersistenceRequired();
        obsolete.addFreshEntity(transmit);
        System.out.println("[BrokenArray] Spawned Transmit in Obsolete at "
            + pos.getX() + ", " + pos.getY() + ", " + pos.getZ());
    }

    private static void tickTenebrisObsolete(net.minecraft.server.MinecraftServer server) {
        // Fast path — already alive
        if (tenebrisObsoleteAlive) {
            ServerLevel obsolete = server.getLevel(ObsoleteDimension.OBSOLETE_DIM);
            if (obsolete == null) return;
            AABB box = new AABB(-10000, 0, -10000, 10000, 384, 10000);
            long count = obsolete.getEntitiesOfClass(TenebrisEntity.class, box,
                e -> e.isAlive() && !e.isRemoved()).size();
            if (count == 0) tenebrisObsoleteAlive = false;
            return;
        }

        ServerLevel obsolete = server.getLevel(ObsoleteDimension.OBSOLETE_DIM);
        if (obsolete == null) return;
        if (obsolete.players().isEmpty()) return;

        AABB box = new AABB(-10000, 0, -10000, 10000, 384, 10000);
        long count = obsolete.getEntitiesOfClass(TenebrisEntity.class, box,
            e -> e.isAlive() && !e.isRemoved()).size();
        if (count >= MAX_TENEBRIS_OBSOLETE) return;

        if (obsolete.getRandom().nextInt(adjustChance(TENEBRIS_OBSOLETE_SPAWN_CHANCE)) != 0) return;

        List<ServerPlayer> eligible = getEligible(obsolete);
        if (eligible.isEmpty()) return;

        ServerPlayer target = eligible.get(obsolete.getRandom().nextInt(eligible.size()));
        // Obsolete Tenebris respects the shared per-player cooldown and stamps it on success.
        if (!canSpawnNearPlayer(target)) return;

        net.minecraft.core.BlockPos pos = findObsoleteSpawnPos(obsolete, target, TENEBRIS_OBSOLETE_MIN_DIST, TENEBRIS_OBSOLETE_MAX_DIST);
        if (pos == null) return;

        TenebrisEntity tenebris =
            com.jalviren.array.entity.ModEntities.TENEBRIS.get().create(obsolete);
        if (tenebris == null) return;

        tenebris.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5,
            obsolete.getRandom().nextFloat() * 360f, 0);
        tenebris.setPersistenceRequired();
        obsolete.addFreshEntity(tenebris);
        markSpawnNearPlayer(target);
        System.out.println("[BrokenArray] Spawned Tenebris in Obsolete at "
            + pos.getX() + ", " + pos.getY() + ", " + pos.getZ());
        tenebrisObsoleteAlive = true;
    }

    private static void tickThrenObsolete(net.minecraft.server.MinecraftServer server) {
        // Thren keeps no alive flag. Each firing counts live ThrenEntity in the obsolete level
        // before rolling.
        ServerLevel obsolete = server.getLevel(ObsoleteDimension.OBSOLETE_DIM);
        if (obsolete == null) return;
        if (obsolete.players().isEmpty()) return;

        AABB box = new AABB(-10000, 0, -10000, 10000, 384, 10000);
        long count = obsolete.getEntitiesOfClass(ThrenEntity.class, box,
            e -> e.isAlive() && !e.isRemoved()).size();
        if (count >= MAX_THREN_OBSOLETE) return;

        if (obsolete.getRandom().nextInt(adjustChance(THREN_OBSOLETE_SPAWN_CHANCE)) != 0) return;

        List<ServerPlayer> eligible = getEligible(obsolete);
        if (eligible.isEmpty()) return;

        ServerPlayer target = eligible.get(obsolete.getRandom().nextInt(eligible.size()));
        if (!canSpawnNearPlayer(target)) return;

        net.minecraft.core.BlockPos pos = findObsoleteSpawnPos(obsolete, target, THREN_OBSOLETE_MIN_DIST, THREN_OBSOLETE_MAX_DIST);
        if (pos == null) return;

        ThrenEntity thren =
            com.jalviren.array.entity.ModEntities.THREN.get().create(obsolete);
        if (thren == null) return;

        thren.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5,
            obsolete.getRandom().nextFloat() * 360f, 0);
        thren.setPersistenceRequired();
        obsolete.addFreshEntity(thren);
        markSpawnNearPlayer(target);
        System.out.println("[BrokenArray] Spawned Thren in Obsolete at "
            + pos.getX() + ", " + pos.getY() + ", " + pos.getZ());
    }

    private static void tickFrequencyObsolete(net.minecraft.server.MinecraftServer server) {
        // Fast path — already alive
        if (frequencyObsoleteAlive) {
            ServerLevel obsolete = server.getLevel(ObsoleteDimension.OBSOLETE_DIM);
            if (obsolete == null) return;
            AABB box = new AABB(-10000, 0, -10000, 10000, 384, 10000);
            boolean exists = !obsolete.getEntitiesOfClass(FrequencyEntity.class, box,
                e -> e.isAlive() && !e.isRemoved()).isEmpty();
            if (!exists) frequencyObsoleteAlive = false;
            return;
        }

        ServerLevel obsolete = server.getLevel(ObsoleteDimension.OBSOLETE_DIM);
        if (obsolete == null) return;
        if (obsolete.players().isEmpty()) return;

        // adjustChance(175) gives odds of 1 in 175 at multiplier 1.
        if (obsolete.getRandom().nextInt(adjustChance(175)) != 0) return;

        List<ServerPlayer> eligible = getEligible(obsolete);
        if (eligible.isEmpty()) return;

        ServerPlayer target = eligible.get(obsolete.getRandom().nextInt(eligible.size()));
        if (!canSpawnNearPlayer(target)) return;

        // Frequency is placed 25 to 35 blocks from the target, always at y 51.
        net.minecraft.core.BlockPos pos = findObsoleteSpawnPos(obsolete, target, 25, 35);
        if (pos == null) return;

        FrequencyEntity freq =
            com.jalviren.array.entity.ModEntities.FREQUENCY.get().create(obsolete);
        if (freq == null) return;

        freq.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5,
            obsolete.getRandom().nextFloat() * 360f, 0);
        freq.setPersistenceRequired();
        obsolete.addFreshEntity(freq);
        markSpawnNearPlayer(target);
        System.out.println("[BrokenArray] Spawned Frequency in Obsolete at "
            + pos.getX() + ", " + pos.getY() + ", " + pos.getZ());
        frequencyObsoleteAlive = true;
    }

    /** Finds a two-block air spot at y=51 in the obsolete dimension, between minDist and maxDist from the player. */
    @Nullable
    private static net.minecraft.core.BlockPos findObsoleteSpawnPos(
            ServerLevel level, ServerPlayer player, double minDist, double maxDist) {
        for (int attempt = 0; attempt < 15; attempt++) {
            double angle = level.getRandom().nextDouble() * Math.PI * 2;
            // For example, minDist 25 and maxDist 35 give a distance from 25 up to but not
            // including 35.
            double dist  = minDist + level.getRandom().nextDouble() * (maxDist - minDist);
            int    x     = (int)(player.getX() + Math.cos(angle) * dist);
            int    z     = (int)(player.getZ() + Math.sin(angle) * dist);
            double dx    = x - player.getX(), dz = z - player.getZ();
            // Truncating to int can pull a point inside minDist, so it is checked again after
            // rounding.
            if (dx * dx + dz * dz < minDist * minDist) continue;
            net.minecraft.core.BlockPos pos = new net.minecraft.core.BlockPos(x, 51, z);
            // The spot at y 51 and the one above must both be air. A column solid at that height
            // fails every attempt.
            if (level.getBlockState(pos).isAir() && level.getBlockState(pos.above()).isAir())
                return pos;
        }
        return null;
    }

    private static boolean isFakeMobEntity(net.minecraft.world.entity.Entity e) {
        // Covers the eight Atlas mob types. AtlasFakePlayerEntity is not in the list, so
        // tickFakeMobDespawn never discards it.
        return e instanceof com.jalviren.array.entity.hostile.AtlasZombieEntity
            || e instanceof com.jalviren.array.entity.hostile.AtlasSkeletonEntity
            || e instanceof com.jalviren.array.entity.hostile.AtlasCreeperEntity
            || e instanceof com.jalviren.array.entity.passive.AtlasCowEntity
            || e instanceof com.jalviren.array.entity.passive.AtlasHorseEntity
            || e instanceof com.jalviren.array.entity.passive.AtlasSheepEntity
            || e instanceof com.jalviren.array.entity.passive.AtlasPigEntity
            || e instanceof com.jalviren.array.entity.passive.AtlasVillagerEntity;
    }

    public static void registerFakeMobSpawn(java.util.UUID entityUUID, net.minecraft.server.MinecraftServer server) {
        // The overworld time is stored. tickFakeMobDespawn expires the entry after
        // FAKE_MOB_DESPAWN_TICKS, or FAKE_PLAYER_DESPAWN_TICKS for a fake player.
        fakeMobSpawnTimes.put(entityUUID, getServerGameTime(server));
    }

    private static void pruneStaleMap(net.minecraft.server.MinecraftServer server, Map<UUID, Long> map) {
        // Drop entries whose entity no longer exists in any level
        map.keySet().removeIf(uid -> {
            for (ServerLevel sl : server.getAllLevels()) {
                net.minecraft.world.entity.Entity e = sl.getEntity(uid);
                if (e != null && !e.isRemoved()) return false;
            }
            return true;
        });
    }

    private static long getServerGameTime(net.minecraft.server.MinecraftServer server) {
        ServerLevel ow = server.overworld();
        // Without an overworld the time is 0, which makes elapsed-time checks against stored
        // stamps come out small or negative.
        return ow != null ? ow.getGameTime() : 0L;
    }

    public static void registerConvexMineshaftSpawn(UUID convexUUID, net.minecraft.server.MinecraftServer server) {
        // Starts the mineshaft Convex's despawn clock at the current overworld time.
        convexSpawnTimes.put(convexUUID, getServerGameTime(server));
    }

    public static boolean canSpawnConvexMineshaft(net.minecraft.server.MinecraftServer server) {
        AABB box = cachedScanBox != null ? cachedScanBox : buildScanBox(server);
        long count = 0;
        for (ServerLevel sl : server.getAllLevels()) {
            // Counts mineshaft Convex entities over every level inside the overworld-based box.
            count += sl.getEntitiesOfClass(ConvexEntity.class, box,
                e -> e.isAlive() && !e.isRemoved()
                    && e.getType() == com.jalviren.array.entity.ModEntities.CONVEX_MINESHAFT_STALK.get()
            ).size();
        }
        // Spawning is allowed while fewer than 20 are alive, so the cap matches the one
        // enforceConvexCap applies.
        return count < CONVEX_SPAWN_CAP;
    }

    private static <T extends net.minecraft.world.entity.Entity> boolean entityExistsGlobally(
            net.minecraft.server.MinecraftServer server,
            Class<T> cls) {
        AABB box = cachedScanBox != null ? cachedScanBox : buildScanBox(server);
        for (ServerLevel sl : server.getAllLevels()) {
            // Returns on the first level with a live match, so a presence check can stop early.
            if (!sl.getEntitiesOfClass(cls, box, e -> e.isAlive() && !e.isRemoved()).isEmpty()) return true;
        }
        return false;
    }

    private static void tickAlgorithmDaytime(net.minecraft.server.MinecraftServer server) {
        for (ServerLevel level : server.getAllLevels()) {
            if (!level.dimension().equals(ALGORITHM_DIM)) continue;
            if (level.players().isEmpty()) continue;
            // Setting day time 6000 every 20 ticks keeps the algorithm level at noon while players
            // are there. Empty levels are skipped.
            level.setDayTime(6000); // noon
        }
    }

    private static void enforceAlgorithmDaytime(ServerLevel level) {
        // Called on entry, so the dimension is at noon before the next daytime tick.
        if (level == null || !level.dimension().equals(ALGORITHM_DIM)) return;
        level.setDayTime(6000); // noon
    }

    private static void tickAlgorithmAxiom(net.minecraft.server.MinecraftServer server) {
        for (ServerLevel level : server.getAllLevels()) {
            if (!level.dimension().equals(ALGORITHM)) continue;
            if (level.players().isEmpty()) continue;

            // Iterates over a copy, so players moving during the loop do not disturb it.
            for (ServerPlayer player : List.copyOf(level.players())) {
                if (player.isCreative() || player.isSpectator()) continue;

                UUID uid = player.getUUID();

                // Post-spawn cooldown — skip timer until it expires
                if (axiomPostSpawnCooldown.containsKey(uid)) {
                    // The cooldown drops by 20 per call. While it runs, the time-in-dimension
                    // timer does not advance.
                    int cd = axiomPostSpawnCooldown.get(uid) - 20;
                    if (cd <= 0) {
                        axiomPostSpawnCooldown.remove(uid);
                        // When the cooldown ends the timer starts again at 0. After a spawn the
                        // next attempt is therefore at least 12000 + 3000 ticks away.
                        algorithmPlayerTimer.put(uid, 0); // reset timer
                    } else {
                        axiomPostSpawnCooldown.put(uid, cd);
                    }
                    continue;
                }

                // Tick the timer for this player
                int timeInDim = algorithmPlayerTimer.getOrDefault(uid, 0) + 20;
                algorithmPlayerTimer.put(uid, timeInDim);

                // The player needs 3000 ticks in the dimension, which is 150 calls of 20 ticks,
                // before an attempt.
                if (timeInDim < AXIOM_PLAYER_TIMER_TICKS) continue;

                // Timer expired — reset and try to spawn
                algorithmPlayerTimer.put(uid, 0);

                // Advancement gate
                if (axiomAdvancementEarned) continue;

                // Don't spawn if an Axiom already exists in this area of the dimension
                boolean axiomExists = !level.getEntitiesOfClass(AxiomEntity.class,
                    new net.minecraft.world.phys.AABB(-1000, -64, -1000, 1000, 320, 1000),
                    e -> e.isAlive() && !e.isRemoved()).isEmpty();
                // Finding an existing Axiom in the ±1000 box still starts the 12000-tick cooldown
                // for this player.
                if (axiomExists) {
                    // Still set cooldown so we don't spam-check every tick
                    axiomPostSpawnCooldown.put(uid, AXIOM_POST_SPAWN_COOLDOWN);
                    continue;
                }

                spawnAxiomAroundPlayerAlgorithm(level, player);
                // The cooldown starts even when spawnAxiomAroundPlayerAlgorithm finds no position
                // and spawns nothing.
                axiomPostSpawnCooldown.put(uid, AXIOM_POST_SPAWN_COOLDOWN);
            }
        }
    }


    private static void tickHazel(MinecraftServer server) {
        // Once Hazel has been tamed in this world, the saved data stops every later natural Hazel
        // spawn.
        if (HazelTamedSavedData.hasBeenTamed(server)){
        return;
        }
        if (hazelAlive) {
            if(!entityExistsGlobally(server, HazelEntity.class)) {
                hazelAlive = false;
            }
            return;
        }

        int hazelChance = adjustChance(HAZEL_SPAWN_CHANCE);
        for (ServerLevel level : server.getAllLevels()) {
            if (!level.dimension().equals(Level.OVERWORLD)) continue;
            if (level.players().isEmpty()) continue;
            if (level.getRandom().nextInt(hazelChance) != 0) continue;

            List<ServerPlayer> eligible = getEligible(level);
            if (eligible.isEmpty()) continue;

            ServerPlayer target = eligible.get(level.getRandom().nextInt(eligible.size()));
            if(!canSpawnNearPlayer(target)) continue;

            // Hazel lands 40 to 60 blocks away on sky-visible ground.
            BlockPos pos = findSurfacePos(level, target.blockPosition(), 40, 60, true);
            if (pos == null) continue;

            HazelEntity hazel = ModEntities.HAZEL.get().create(level);
            if (hazel == null) continue;

            hazel.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5,
                    level.getRandom().nextFloat() * 360F, 0f);
            hazel.setPersistenceRequired();
            level.addFreshEntity(hazel);
            markSpawnNearPlayer(target);

            System.out.println("[BrokenArray] Spawned Hazel at " +
                    pos.getX() + ", " + pos.getY() + ", " + pos.getZ());
            hazelAlive = true;
            return;
        }
    }

    private static void tickBroadcast(MinecraftServer server) {

        if (broadcastAlive) {
            if (!entityExistsGlobally(server, BroadcastEntity.class)) {
                broadcastAlive = false;
            }
            return;
        }

        // The surface and cave odds are 1 in 504 and 1 in 1050 at multiplier 1, reduced by any
        // higher multiplier.
        int surfaceChance = adjustChance(504);
        int caveChance    = adjustChance(1050);


        for (ServerLevel level : server.getAllLevels()) {
            if (!level.dimension().equals(Level.OVERWORLD)) continue;

            List<ServerPlayer> eligible = getEligible(level);
            if (eligible.isEmpty()) continue;

            ServerPlayer target = eligible.get(level.getRandom().nextInt(eligible.size()));
            if (!canSpawnNearPlayer(target)) continue;

           // Cave spawn check
            BlockPos cave = findCaveBroadcastPos(level, target.blockPosition());
            // A cave spot is tried first. If it wins, the surface spot is never searched.
            if (cave != null && level.getRandom().nextInt(caveChance) == 0) {
                spawnBroadcast(level, cave);
                markSpawnNearPlayer(target);
                return;
            }

            // Surface spawn check
            BlockPos surf = findSurfacePos(level, target.blockPosition(), BROADCAST_MIN_DIST, BROADCAST_MAX_DIST, false);
            if (surf != null && level.getRandom().nextInt(surfaceChance) == 0) {
                spawnBroadcast(level, surf);
                markSpawnNearPlayer(target);
                return;
            }
        }
    }

    //cave spawn for Broadcast
    private static BlockPos findCaveBroadcastPos(ServerLevel level, BlockPos playerPos) {
        for (int a = 0; a < 6; a++) {
            double angle = level.getRandom().nextDouble() * Math.PI * 2;
            // The distance is 25 plus up to 55, giving the 25 to 80 block band.
            double dist  = BROADCAST_MIN_DIST + level.getRandom().nextDouble() * 55; // 25-80 blocks
            int x = (int)(playerPos.getX() + Math.cos(angle) * dist);
            int z = (int)(playerPos.getZ() + Math.sin(angle) * dist);

            int y = -20 + level.getRandom().nextInt(60);  //Y -20 to 39
            BlockPos pos = new BlockPos(x, y, z);

            // Must be air to spawn in
            if (!level.getBlockState(pos).isAir()) continue;
            if (!level.getBlockState(pos.above()).isAir()) continue;
            // The spot and the block above need air and the block below must be solid, which gives
            // room for a two-block-tall entity.
            if (!level.getBlockState(pos.below()).isSolid()) continue;

            // Overhead check
            boolean ceil = false;
            // A solid block two to four above the feet is required. For example, feet at y 10
            // check y 12, 13 and 14, which keeps the spot inside an enclosed cave.
            for (int d = 2; d <= 4; d++) {
                if (level.getBlockState(pos.above(d)).isSolid()) {
                    ceil = true;
                    break;
                }
            }
            if (!ceil) continue;

            // Minimum distance from player
            double dx = x - playerPos.getX();
            double dz = z - playerPos.getZ();
            // The horizontal distance is checked after truncation, because the int cast can pull a
            // point under 25 blocks.
            if (dx * dx + dz * dz < BROADCAST_MIN_DIST*BROADCAST_MIN_DIST) continue;

            return pos;
        }
        return null;
    }

    private static void spawnBroadcast(ServerLevel level, BlockPos pos) {
        BroadcastEntity b = ModEntities.BROADCAST.get().create(level);
        if (b == null) return;
        b.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5,
                level.getRandom().nextFloat() * 360F, 0f);
        b.setPersistenceRequired();
        level.addFreshEntity(b);
        System.out.println("[BrokenArray] Spawned Broadcast at " +
                pos.getX() + ", " + pos.getY() + ", " + pos.getZ());
        // Setting the flag here means later Broadcast checks only test presence until this one is
        // gone.
        broadcastAlive = true;
    }

    private static void tickFrequency(MinecraftServer server) {
        if (frequencyAlive) {
            if (!entityExistsGlobally(server, FrequencyEntity.class)) {
                frequencyAlive = false;
            }
            return;
        }
        // adjustChance(175) gives odds of 1 in 175 per overworld level at multiplier 1.
        int freqChance = adjustChance(175);

        for (ServerLevel level : server.getAllLevels()) {
            if (!level.dimension().equals(Level.OVERWORLD)) continue;
            if (level.players().isEmpty()) continue;
            if (level.getRandom().nextInt(freqChance) != 0) continue;

            List<ServerPlayer> eligible = getEligible(level);
            if (eligible.isEmpty()) continue;

            ServerPlayer target = eligible.get(level.getRandom().nextInt(eligible.size()));
            if (!canSpawnNearPlayer(target)) continue;

            // Spawn 25-35 blocks from player
            BlockPos pos = findFrequencyPos(level, target);
            if (pos == null) continue;

            FrequencyEntity freq = ModEntities.FREQUENCY.get().create(level);
            if (freq == null) continue;

            freq.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5,
                    level.getRandom().nextFloat() * 360F, 0f);
            freq.setPersistenceRequired();
            level.addFreshEntity(freq);
            markSpawnNearPlayer(target);

            System.out.println("[BrokenArray] Spawned Frequency at " +
                    pos.getX() + ", " + pos.getY() + ", " + pos.getZ());
            frequencyAlive = true;
            return;
        }
    }

    //VEXORATH SPAWN
    private static void tickVexorath(MinecraftServer server) {
        ServerLevel overworld = server.overworld();
        if (overworld == null) return;

        // Don't spawn if Vexorath was killed at least once - permanently stopped. This reads the
        // world's data first, which sets the session flag for this world.
        if (VexorathSpawnManager.hasEverKilled(overworld)) return;

        // Don't spawn if one is already active
        if (VexorathSpawnManager.isActive()) return;

        // A milestone of 0 or less means there is nothing to roll for yet.
        int milestone = VexorathSpawnManager.getCurrentMilestone(overworld);
        if (milestone <= 0) return;

        VexorathSpawnManager mgr = VexorathSpawnManager.get(overworld);
        if (mgr.hasAttempted(milestone)) return;

        // One roll per milestone - 1 in 5
        mgr.markAttempted(milestone);
        if (overworld.getRandom().nextInt(VEXORATH_SPAWN_CHANCE) != 0) return;

        List<ServerPlayer> eligible = getEligible(overworld);
        if (eligible.isEmpty()) return;

        ServerPlayer target = eligible.get(overworld.getRandom().nextInt(eligible.size()));
        BlockPos pos = findVexorathSpawnPos(overworld, target);
        if (pos == null) return;

        VexorathEntity vex = ModEntities.VEXORATH.get().create(overworld);
        if (vex == null) return;

        vex.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5,
                overworld.getRandom().nextFloat() * 360F, 0f);
        vex.setPersistenceRequired();
        overworld.addFreshEntity(vex);

        System.out.println("[BrokenArray] Spawned Vexorath at " +
                pos.getX() + ", " + pos.getY() + ", " + pos.getZ());

        // Passes the milestone on so VexorathSpawnManager can record the spawn.
        VexorathSpawnManager.onSpawn(overworld, milestone);
    }

    private static BlockPos findVexorathSpawnPos(ServerLevel level, ServerPlayer player) {
        for (int a = 0; a < 10; a++) {
            double angle = level.getRandom().nextDouble() * Math.PI * 2;
            // 80 plus up to 70 gives 80 to 150 blocks. The squared check below rejects truncated
            // points under 80.
            double dist  = 80 + level.getRandom().nextDouble() * 70; // 80-150 blocks
            int x = (int)(player.getX() + Math.cos(angle) * dist);
            int z = (int)(player.getZ() + Math.sin(angle) * dist);
            double dx = x - player.getX();
            double dz = z - player.getZ();
            if (dx*dx + dz*dz < 80*80) continue;

            int y = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
            if (y <= 0 || y >= 319) continue;
            BlockPos pos = new BlockPos(x, y, z);
            if (!level.getBlockState(pos).isAir()) continue;
            if (!level.getBlockState(pos.below()).isSolid()) continue;
            // The fluid state of the spot itself is checked, so shallow water on the surface is
            // rejected.
            if (!level.getBlockState(pos).getFluidState().isEmpty()) continue;
            return pos;
        }
        return null;
    }

    private static BlockPos findFrequencyPos(ServerLevel level, ServerPlayer player) {
        // Measured from the player's block position, not the exact coordinates, so distances are
        // whole-block based.
        BlockPos center = player.blockPosition();
        for (int a = 0; a < 8; a++) {
            double angle = level.getRandom().nextDouble() * Math.PI * 2;
            double dist  = FREQUENCY_MIN_DIST + level.getRandom().nextDouble() * 10; // 25-35 blocks
            int x = (int)(center.getX() + Math.cos(angle) * dist);
            int z = (int)(center.getZ() + Math.sin(angle) * dist);
            double dx = x - center.getX();
            double dz = z - center.getZ();
            if (dx*dx + dz*dz < FREQUENCY_MIN_DIST*FREQUENCY_MIN_DIST) continue;

            int y = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
            if (y <= 0 || y >= 319) continue;
            BlockPos pos = new BlockPos(x, y, z);
            if (!level.getBlockState(pos).isAir()) continue;
            if (!level.getBlockState(pos.below()).isSolid()) continue;
            if (!level.getBlockState(pos).getFluidState().isEmpty()) continue;
            // Only open-sky surface spots pass, unlike the Broadcast surface search.
            if (!level.canSeeSky(pos)) continue;
            return pos;
        }
        return null;
    }

    //atlas fake player spawn
    private static void tickFakePlayer(MinecraftServer server) {
        int fakePlayerChance = adjustChance(FAKE_PLAYER_SPAWN_CHANCE);

        for (ServerLevel level : server.getAllLevels()) {
            if (!level.dimension().equals(Level.OVERWORLD)) continue;
            if (level.isDay()) continue;

            List<ServerPlayer> eligible = getEligible(level);
            if (eligible.isEmpty()) continue;
            // The roll follows the night and eligible checks, so daytime never uses a random draw.
            if (level.getRandom().nextInt(fakePlayerChance) != 0) continue;

            ServerPlayer target = eligible.get(level.getRandom().nextInt(eligible.size()));
            if (!canSpawnNearPlayer(target)) continue;
            // A failed position search moves on to the next overworld level, and no cooldown is
            // recorded.
            if (!spawnAtlasFakePlayerAroundPlayer(level, target)) continue;
            playCaveSoundForPlayer(level, target);
            atlasExistsCache.put(AtlasFakePlayerEntity.class, true);
            markSpawnNearPlayer(target);
            return;
        }
    }

   // pack spawn
    private static void tickPack(MinecraftServer server) {
        // Cap check - don't spawn if too many Packs already exist
        int packCount = 0;
        // The global Pack cap is checked once per call, before any level rolls.
        AABB box = cachedScanBox != null ? cachedScanBox : buildScanBox(server);
        for (ServerLevel sl : server.getAllLevels()) {
            packCount += sl.getEntitiesOfClass(PackEntity.class, box,
                    e -> e.isAlive() && !e.isRemoved() && !e.isClone()).size();
        }
        if (packCount >= MAX_PACK_GLOBAL) return;

        for (ServerLevel level : server.getAllLevels()) {
            if (!level.dimension().equals(Level.OVERWORLD)) continue;
            if (level.players().isEmpty()) continue;
            if (level.getRandom().nextInt(adjustChance(PACK_SPAWN_CHANCE)) != 0) continue;

            // Shuffle to pick a random available player
            List<ServerPlayer> all = new ArrayList<>(level.players());
            // Shuffling with a seed drawn from the level's random keeps player choice tied to the
            // level's random stream.
            Collections.shuffle(all, new Random(level.getRandom().nextLong()));

            // The first player whose cooldown has run out and who has a valid spot gets the Pack.
            // One Pack at most per call.
            for (ServerPlayer target : all) {
                if (!canSpawnNearPlayer(target)) continue;
                BlockPos pos = findPackSpawnPos(level, target);
                if (pos == null) continue;

                PackEntity pack = ModEntities.PACK.get().create(level);
                if (pack == null) continue;
                pack.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5,
                        level.getRandom().nextFloat() * 360F, 0f);
                pack.setPersistenceRequired();
                level.addFreshEntity(pack);
                markSpawnNearPlayer(target);
                System.out.println("[BrokenArray] Spawned Pack (overworld) at "
                        + pos.getX() + ", " + pos.getY() + ", " + pos.getZ());
                return;
            }
        }
    }

    // pack spawn in the Algorithm
    private static void tickAlgorithmPack(MinecraftServer server) {
        for (ServerLevel level : server.getAllLevels()) {
            if (!level.dimension().equals(ALGORITHM)) continue;
            List<ServerPlayer> eligible = getEligible(level);
            if (eligible.isEmpty()) continue;
            // cap is 3 Packs at a time in the Algorithm

                long count = level.getEntitiesOfClass(PackEntity.class,
                        new AABB(-1000, -64, -1000, 1000, 320, 1000),
                        e -> e.isAlive() && !e.isRemoved() && !e.isClone()).size();
                if (count >= ALGORITHM_PACK_MAX) continue;


            ServerPlayer target = eligible.get(level.getRandom().nextInt(eligible.size()));
            // Algorithm Packs have no roll and no per-player cooldown. Each firing spawns one
            // while fewer than three are alive and a spot is found.
            BlockPos pos = findAlgorithmPackSpawnPos(level, target);
            if (pos == null) continue;

            PackEntity pack = ModEntities.PACK.get().create(level);
            if (pack == null) continue;
            pack.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5,
                    level.getRandom().nextFloat() * 360F, 0f);
            pack.setPersistenceRequired();
            level.addFreshEntity(pack);
            System.out.println("[BrokenArray] Spawned Algorithm Pack at "
                    + pos.getX() + ", " + pos.getY() + ", " + pos.getZ());
        }
    }

    /**
     * When RandomEventTicker reports fake health for this player, the real value is set back
     * before the damage is applied, so the damage comes off the real health.
     */
    @SubscribeEvent
    public static void onPlayerHurt(LivingDamageEvent.Pre event) {
        if (event.getEntity().level().isClientSide()) return;

        if (event.getEntity() instanceof ServerPlayer player) {
            if (RandomEventTicker.hasFakeHealth(player)) {
                float real = RandomEventTicker.clearFakeHealthAndGetReal(player);
                player.setHealth(real);
            }
        }
    }

    private static void trySpawnStaticNearPlayer(ServerLevel level, ServerPlayer player) {
        // Underground only
        if (level.canSeeSky(player.blockPosition())) return;
        if (staticStructureThrottle > 0) return;

        // One in the world at a time
        AABB box = cachedScanBox != null ? cachedScanBox : buildScanBox(level.getServer());
        boolean staticExists = false;
        for (ServerLevel sl : level.getServer().getAllLevels()) {
            if (!sl.getEntitiesOfClass(StaticEntity.class, box,
                    e -> e.isAlive() && !e.isRemoved()).isEmpty()) {
                staticExists = true;
                break;
            }
        }
        if (staticExists) return;
        // The throttle is set before the biome and structure lookups, so failing those still uses
        // up the next minute.
        staticStructureThrottle = STATIC_THROTTLE_TICKS; // one structure check per minute

        BlockPos playerPos = player.blockPosition();

        // Must be in a deep dark biome or inside an ancient city structure
        ResourceKey<Biome> deepDarkKey = ResourceKey.create(
                Registries.BIOME, ResourceLocation.withDefaultNamespace("deep_dark"));
        boolean inDeepDark = level.getBiome(playerPos).is(deepDarkKey);

        boolean inAncientCity = false;
        // The ancient city lookup runs only outside deep dark. A player in both is treated as deep
        // dark, with the lower chance.
        if (!inDeepDark) {
            try {
                ResourceKey<Structure> key = ResourceKey.create(
                        Registries.STRUCTURE, ResourceLocation.withDefaultNamespace("ancient_city"));
                // getStructureWithPieceAt takes a holder set, so the single ancient city structure
                // is wrapped in a direct set.
                HolderSet.Direct<Structure> holders = HolderSet.direct(
                        level.registryAccess()
                                .registryOrThrow(Registries.STRUCTURE)
                                .getHolderOrThrow(key)
                );
                inAncientCity = level.structureManager()
                        .getStructureWithPieceAt(playerPos, holders).isValid();
            } catch (Exception ignored) {}
        }

        if (!inDeepDark && !inAncientCity) return;

        // Chance
        int ancientCityChance = adjustChance(45);  //1 in 45
        int deepDarkChance    = adjustChance(90);  //1 in 90

        // At multiplier 1 the odds are 1 in 45 inside an ancient city and 1 in 90 in deep dark.
        if (level.getRandom().nextInt(inAncientCity ? ancientCityChance : deepDarkChance) != 0) return;

        // Find a valid spawn position
        for (int attempt = 0; attempt < 6; attempt++) {
            double angle = level.getRandom().nextDouble() * Math.PI * 2;
            // 16 plus nextInt(32) gives a whole-block distance of 16 to 47.
            double dist  = 16 + level.getRandom().nextInt(32);
            int spawnX = (int)(player.getX() + Math.cos(angle) * dist);
            int spawnZ = (int)(player.getZ() + Math.sin(angle) * dist);
            int startY = (int) player.getY();

            int foundY = Integer.MIN_VALUE;
            // The floor is searched from the player's feet down at most 8 blocks, and never below
            // -64.
            for (int y = startY; y >= Math.max(startY - 8, -64); y--) {
                BlockPos floor = new BlockPos(spawnX, y, spawnZ);
                BlockPos body  = new BlockPos(spawnX, y + 1, spawnZ);
                BlockPos head  = new BlockPos(spawnX, y + 2, spawnZ);

                if (level.getBlockState(floor).isSolid()
                        && level.getBlockState(body).isAir()
                        && level.getBlockState(head).isAir()
                        && !level.canSeeSky(body)
                        && level.getFluidState(body).isEmpty()) {
                    foundY = y + 1;
                    break;
                }
            }
            if (foundY == Integer.MIN_VALUE) continue;

            // Confirm biome/structure still valid at final position
            BlockPos spawnPos = new BlockPos(spawnX, foundY, spawnZ);
            // In deep dark the final spot must also be deep dark. An ancient city start accepts
            // the spot without checking again.
            if (!level.getBiome(spawnPos).is(deepDarkKey) && !inAncientCity) continue;

            // Spawn a Static
            StaticEntity se = ModEntities.STATIC.get().create(level);
            if (se == null) continue;
            se.moveTo(spawnX + 0.5, foundY, spawnZ + 0.5,
                    level.getRandom().nextFloat() * 360F, 0f);
            se.setPersistenceRequired();
            level.addFreshEntity(se);
            System.out.println("[BrokenArray] Spawned Static at " +
                    spawnX + ", " + foundY + ", " + spawnZ);
            return;
        }
    }

    public static void queueExternalDeathKick(UUID playerUUID, int delayTicks) {
        // putIfAbsent keeps the first queued delay. onPlayerLoggedIn cancels the entry when the
        // player rejoins.
        pendingExternalKicks.putIfAbsent(playerUUID, delayTicks);
    }

    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer deadPlayer)) return;

        // Iterates over a copy, so changes to the active-chaser set made during handling do not
        // disturb the loop.
        for (ConvexEntity chaser : new HashSet<>(ConvexEntity.getActiveChasers())) {
            if (chaser.isAlive() && !chaser.isRemoved()) {
                chaser.handleExternalPlayerDeath(deadPlayer);
            }
        }

        // Deaths caused by an Atlas skip the effects below. Every other death near an Atlas
        // triggers them.
        if (event.getSource().getEntity() instanceof AtlasEntity) return;

        ServerLevel level = deadPlayer.serverLevel();
        // Atlas entities within 96 blocks of the dead player's bounding box react.
        AABB near = deadPlayer.getBoundingBox().inflate(96.0);
        List<AtlasEntity> nearby = level.getEntitiesOfClass(AtlasEntity.class, near,
                atlas -> atlas.isAlive() && !atlas.isRemoved());

        if (nearby.isEmpty()) return;

        ModNetwork.sendAtlasPlayerDeathPacket(deadPlayer);
        level.playSound(null, deadPlayer.getX(), deadPlayer.getY(), deadPlayer.getZ(),
                ModSounds.ATLAS_LAUGH.get(),
                SoundSource.HOSTILE, 1.0f, 1.0f);

        // After the death packet and the laugh sound, every nearby Atlas is removed.
        for (AtlasEntity atlas : nearby) {
            atlas.discard();
        }
    }


    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer)) return;
        
    }

    // ═════════════════════════════════════════════════════════════════════
    // Axiom Fragment keep on death
    // ═════════════════════════════════════════════════════════════════════

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerDeathAxiomFragment(LivingDeathEvent event) {
        // Runs at HIGHEST priority on the death event, before the inventory is dropped. Removing
        // the stack here keeps it out of the drops.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Thu hồi AxiomFragment vào map để drop = rỗng
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.getItem() instanceof AxiomFragmentItem) {
                putBackup(axiomFragmentBackup, "brokenarray_axiom_fragment_backup", player, stack);
                player.getInventory().setItem(i, ItemStack.EMPTY);
                break;
            }
        }
    }

    // ═════════════════════════════════════════════════════════════════════
    // LoreBookItem keep on death / respawn / login
    // ═════════════════════════════════════════════════════════════════════

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerDeathLoreBook(LivingDeathEvent event) {
        // Follows the same pattern as the fragment handler: the first LoreBookItem is saved by
        // putBackup and its slot emptied.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Tìm và lưu LoreBookItem trước khi inventory bị clear khi chết
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.getItem() instanceof LoreBookItem) {
                putBackup(loreBookBackup, "brokenarray_lore_book_backup", player, stack);
                player.getInventory().setItem(i, ItemStack.EMPTY);
                break;
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerRespawnRestoreLoreBook(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Only the in-memory map is read here. The copy stored in persistent data stays until the
        // next login's takeBackup.
        ItemStack backup = loreBookBackup.remove(player.getUUID());
        if (backup == null || backup.isEmpty()) return;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            // A player who already holds a lore book gets nothing, and the backup is dropped.
            if (player.getInventory().getItem(i).getItem() instanceof LoreBookItem) return;
        }
        // When inventory.add fails, the stack goes into slot 40, the offhand.
        if (!player.getInventory().add(backup)) {
            player.getInventory().setItem(40, backup);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerLoginRestoreLoreBook(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The login path covers a player who disconnects between dying and respawning. After a
        // stop the map is empty, and the backup saved with the player comes back instead.
        ItemStack backup = takeBackup(loreBookBackup, "brokenarray_lore_book_backup", player);
        if (backup == null || backup.isEmpty()) return;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (player.getInventory().getItem(i).getItem() instanceof LoreBookItem) return;
        }
        if (!player.getInventory().add(backup)) {
            player.getInventory().setItem(40, backup);
        }
    }

    /**
     * Tracks player dimension transitions.
     * - When player enters algorithm_dim: initialize their timer, taking a recent exit into account.
     * - When player leaves algorithm_dim: cancel timer and record the exit time.
     * - When player enters the obsolete dimension: notify the ObsoleteEntity instances there.
     */
    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        // Entering the algorithm dimension sets the player's Axiom timer, which a recent exit
        // shortens.
        if (event.getTo().equals(ALGORITHM_DIM)) {
            // Player just entered algorithm_dim
            // Force daytime immediately
            enforceAlgorithmDaytime(player.serverLevel());
            
            Long leftAt = algorithmReEntryCooldown.remove(player.getUUID());
            if (leftAt != null) {
                long serverTime = getServerGameTime(player.getServer());
                // For example, left at 10000 and back at 15000: elapsed 5000, remaining 1000, so
                // the timer starts at 2000 and an attempt comes 1000 ticks later. Back at 12000
                // gives a remaining 4000 and a timer of 0.
                long elapsed = serverTime - leftAt;
                long remaining = ALGORITHM_REENTRY_COOLDOWN_TICKS - elapsed;
                algorithmPlayerTimer.put(player.getUUID(),
                        remaining > 0 ? Math.max(0, (int) (AXIOM_PLAYER_TIMER_TICKS - remaining)) : 0);
            } else {
                algorithmPlayerTimer.put(player.getUUID(), 0);
            }
        }

        // Leaving clears the timer and cooldown and records the exit time for the re-entry rule
        // above.
        if (event.getFrom().equals(ALGORITHM_DIM)) {
            // Player left algorithm_dim
            algorithmPlayerTimer.remove(player.getUUID());
            axiomPostSpawnCooldown.remove(player.getUUID());
            algorithmReEntryCooldown.put(player.getUUID(),
                    getServerGameTime(player.getServer()));

            // Remove AxiomEntity khi không còn player nào trong algorithm_dim
            ServerLevel algLevel = player.getServer().getLevel(ALGORITHM_DIM);
            // By the time this event fires the player has left. When nobody remains in the
            // algorithm level, every Axiom in its ±1000 box is discarded.
            if (algLevel != null && algLevel.players().isEmpty()) {
                algLevel.getEntitiesOfClass(AxiomEntity.class,
                        new AABB(-1000, -64, -1000, 1000, 320, 1000),
                        e -> e.isAlive() && !e.isRemoved())
                    .forEach(Entity::discard);
            }
        }
        
        if (event.getTo().equals(ObsoleteDimension.OBSOLETE_DIM)) {
            // Only the first entry since the class loaded resets the ObsoletePlayer counter.
            if (!obsoleteTimerStarted) {
                obsoletePlayerSpawnTickCounter = 0;
                obsoleteTimerStarted = true;
            }

            //  Gọi callback để ObsoleteEntity tự xử lý
            ServerLevel obsoleteLevel = player.getServer().getLevel(ObsoleteDimension.OBSOLETE_DIM);
            if (obsoleteLevel != null) {
                // Lấy ObsoleteEntity trong dimension
                AABB scanArea = new AABB(
                    -10000, 0, -10000, 10000, 384, 10000);
                // Every live ObsoleteEntity found in the ±10000 box is told that this player has
                // joined the dimension.
                List<ObsoleteEntity> obsoletes =
                    obsoleteLevel.getEntitiesOfClass(
                        ObsoleteEntity.class,
                        scanArea,
                        e -> e.isAlive() && !e.isRemoved()
                    );
                for (ObsoleteEntity ob : obsoletes) {
                    ob.onPlayerJoinDimension(player);
                }
            }
        }
    }

    //   Divine Crown keep on death  ─────────────────────────────────
    // Map lưu Divine Crown backup
    private static final Map<UUID, ItemStack> divineCrownBackup = new HashMap<>();

    /**
     * The crown is saved at HIGHEST priority on death, like the other kept items, before the
     * inventory is dropped.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerDeathDivineCrown(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Tìm và lưu Divine Crown trước khi inventory bị clear
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.getItem() instanceof DivineCrownItem) {
                putBackup(divineCrownBackup, "brokenarray_divine_crown_backup", player, stack);
                player.getInventory().setItem(i, ItemStack.EMPTY);
                break;
            }
        }
    }

    /**
     * A player already holding a crown gets nothing. Otherwise it goes into the inventory, or the
     * head slot when the inventory is full.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerRespawnRestoreDivineCrown(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ItemStack backup = divineCrownBackup.remove(player.getUUID());
        if (backup == null || backup.isEmpty()) return;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (player.getInventory().getItem(i).getItem() instanceof DivineCrownItem) return;
        }
        if (!player.getInventory().add(backup)) {
            player.getInventory().setItem(39, backup); // 39 = HEAD slot
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerLoginRestoreDivineCrown(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // takeBackup falls back to the copy saved with the player, so a crown survives a restart
        // between death and the next login.
        ItemStack backup = takeBackup(divineCrownBackup, "brokenarray_divine_crown_backup", player);
        if (backup == null || backup.isEmpty()) return;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (player.getInventory().getItem(i).getItem() instanceof DivineCrownItem) return;
        }
        if (!player.getInventory().add(backup)) {
            player.getInventory().setItem(39, backup); // 39 = HEAD slot
        }
    }
    // ─────────────────────────────────────────────────────────

    // ── Axiom Fragment restore on respawn ───────────────────
    // Khi player respawn: trả lại fragment đã lưu lúc chết.
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerRespawnRestoreFragment(PlayerEvent.PlayerRespawnEvent event) {
        // This respawn handler does not check for a fragment already in the inventory before
        // adding the backup.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ItemStack backup = axiomFragmentBackup.remove(player.getUUID());
        // An empty stack or no entry means nothing was saved at death.
        if (backup == null || backup.isEmpty()) return;
        if (!player.getInventory().add(backup)) {
            player.getInventory().setItem(40, backup);
        }
    }

    // Khi player login: restore fragment từ backup
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerLoginRestoreFragment(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // At login the inventory is scanned first, so a player already holding a fragment does not
        // get a second one.
        ItemStack backup = takeBackup(axiomFragmentBackup, "brokenarray_axiom_fragment_backup", player);
        if (backup == null || backup.isEmpty()) return;
        // Kiểm tra inventory: nếu chưa có fragment thì add lại
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (player.getInventory().getItem(i).getItem() instanceof AxiomFragmentItem) return;
        }
        if (!player.getInventory().add(backup)) {
            player.getInventory().setItem(40, backup);
        }
    }

    // ── Reaper Scythe giữ sau khi rejoin / respawn ──────────────
    private static final Map<UUID, ItemStack> reaperScytheBackup = new HashMap<>();

    /**
     * The first ReaperScytheItem is saved through putBackup and removed from its slot before drops
     * are made.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerDeathReaperScythe(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.getItem() instanceof ReaperScytheItem) {
                putBackup(reaperScytheBackup, "brokenarray_reaper_scythe_backup", player, stack);
                player.getInventory().setItem(i, ItemStack.EMPTY);
                break;
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerRespawnRestoreReaperScythe(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The map entry is removed here, and the restore is skipped when a scythe is already held.
        ItemStack backup = reaperScytheBackup.remove(player.getUUID());
        if (backup == null || backup.isEmpty()) return;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (player.getInventory().getItem(i).getItem() instanceof ReaperScytheItem) return;
        }
        if (!player.getInventory().add(backup)) {
            player.getInventory().setItem(40, backup);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerLoginRestoreReaperScythe(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // After a restart the map is empty, and the copy saved with the player is restored
        // instead.
        ItemStack backup = takeBackup(reaperScytheBackup, "brokenarray_reaper_scythe_backup", player);
        if (backup == null || backup.isEmpty()) return;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (player.getInventory().getItem(i).getItem() instanceof ReaperScytheItem) return;
        }
        if (!player.getInventory().add(backup)) {
            player.getInventory().setItem(40, backup);
        }
    }

    // ── Obsolete Fragment giữ khi chết ──────────────────────────
    private static final Map<UUID, ItemStack> obsoleteFragmentBackup = new HashMap<>();

    /**
     * The first ObsoleteFragmentItem is saved and cleared the same way as the other kept items.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerDeathObsoleteFragment(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.getItem() instanceof ObsoleteFragmentItem) {
                putBackup(obsoleteFragmentBackup, "brokenarray_obsolete_fragment_backup", player, stack);
                player.getInventory().setItem(i, ItemStack.EMPTY);
                break;
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerRespawnRestoreObsoleteFragment(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The restore is skipped when the player already holds an ObsoleteFragmentItem. A full
        // inventory falls back to slot 40.
        ItemStack backup = obsoleteFragmentBackup.remove(player.getUUID());
        if (backup == null || backup.isEmpty()) return;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (player.getInventory().getItem(i).getItem()
                    instanceof ObsoleteFragmentItem) return;
        }
        if (!player.getInventory().add(backup)) player.getInventory().setItem(40, backup);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerLoginRestoreObsoleteFragment(
            PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The login restore reads the map first, then the copy saved with the player.
        ItemStack backup = takeBackup(obsoleteFragmentBackup, "brokenarray_obsolete_fragment_backup", player);
        if (backup == null || backup.isEmpty()) return;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (player.getInventory().getItem(i).getItem()
                    instanceof ObsoleteFragmentItem) return;
        }
        if (!player.getInventory().add(backup)) player.getInventory().setItem(40, backup);
    }

    /**
     * Refreshes the Atlas presence cache once, then runs trySpawnNearPlayer for each overworld
     * player who is not creative or spectator, then clears both caches.
     */
    private static void tickEntitySpawns(MinecraftServer server) {
        // Làm mới cache đầu tick
        refreshAtlasCache(server);

        for (ServerLevel level : server.getAllLevels()) {
            // Chỉ spawn ở Overworld
            if (!level.dimension().equals(Level.OVERWORLD)) continue;
            // Không spawn với creative/spectator player
            for (ServerPlayer player : List.copyOf(level.players())) {
                if (player.isCreative() || player.isSpectator()) continue;
                trySpawnNearPlayer(level, player);
            }
        }
        // Clear cache cuối tick
        atlasExistsCache.clear();
        villageCache.clear();
    }

    // ── ObsoleteEntity boss bar — xóa player khi chuyển dimension ────
    @SubscribeEvent
    public static void onPlayerChangeDimensionCleanupBossBar(
            PlayerEvent.PlayerChangedDimensionEvent event) {
        // Removes the player from every live ObsoleteEntity boss bar in every level, searched over
        // ±30,000,000 blocks, which is the world border extent.
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        if (sp.getServer() == null) return;
        // Duyệt tất cả ObsoleteEntity trong mọi level và xóa player khỏi boss bar
        for (ServerLevel level : sp.getServer().getAllLevels()) {
            List<ObsoleteEntity> obsoletes =
                level.getEntitiesOfClass(
                    ObsoleteEntity.class,
                    new AABB(-30000000, -64, -30000000, 30000000, 320, 30000000),
                    e -> e.isAlive() && !e.isRemoved()
                );
            for (ObsoleteEntity ob : obsoletes) {
                ob.forceRemovePlayerFromBossBar(sp);
            }
        }
    }

    // ── ObsoleteEntity boss bar — xóa player khi logout ──────────────
    @SubscribeEvent
    public static void onPlayerLogoutCleanupBossBar(
            PlayerEvent.PlayerLoggedOutEvent event) {
        // Logout does the same sweep, so a disconnected player is not left on any Obsolete boss
        // bar.
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        if (sp.getServer() == null) return;
        // Xóa khỏi tất cả ObsoleteEntity boss bar
        for (ServerLevel level : sp.getServer().getAllLevels()) {
            List<ObsoleteEntity> obsoletes =
                level.getEntitiesOfClass(
                    ObsoleteEntity.class,
                    new AABB(-30000000, -64, -30000000, 30000000, 320, 30000000),
                    e -> e.isAlive() && !e.isRemoved()
                );
            for (ObsoleteEntity ob : obsoletes) {
                ob.forceRemovePlayerFromBossBar(sp);
            }
        }
    }

    private static void tickZeroBZero(MinecraftServer server) {
        for (ServerLevel level : server.getAllLevels()) {
            if (!level.dimension().equals(ALGORITHM)) continue;
            if (level.players().isEmpty()) continue;

            List<ServerPlayer> eligible = getEligible(level);
            if (eligible.isEmpty()) continue;

            // Each algorithm level picks one random eligible player per firing. There is no chance
            // roll and no cooldown.
            ServerPlayer target = eligible.get(level.getRandom().nextInt(eligible.size()));
            trySpawnZeroBZeroAlgorithm(level, target);
        }
    }

    private static void trySpawnZeroBZeroAlgorithm(ServerLevel level, ServerPlayer player) {
        // The ZeroBZero cap counts only within ±96 blocks of this player.
        long count = level.getEntitiesOfClass(
                ZeroBZeroEntity.class, playerScanBox(player),
                e -> e.isAlive() && !e.isRemoved()).size();
        if (count >= MAX_ZERO_B_ZERO_ALGORITHM) return;

        // ZeroBZero lands 20 to 79 blocks away on the first standable floor found in the column.
        BlockPos pos = findAlgorithmDimSpawnPos(level, player, 20, 80);
        if (pos == null) return;

        ZeroBZeroEntity entity = ModEntities.ZERO_B_ZERO.get().create(level);
        if (entity == null) return;

        entity.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5,
                level.getRandom().nextFloat() * 360F, 0F);
        entity.setPersistenceRequired();
        level.addFreshEntity(entity);
        System.out.println("[BrokenArray] Spawned ZeroBZero at "
                + pos.getX() + ", " + pos.getY() + ", " + pos.getZ());

        //  Phát cavesound cho mọi player trong algorithm dim
        for (ServerPlayer p : level.players()) {
            playCaveSoundForPlayer(level, p);
        }
    }

    private static BlockPos findAlgorithmDimSpawnPos(ServerLevel level, ServerPlayer player,
                                                      int minDist, int maxDist) {
        for (int attempt = 0; attempt < 10; attempt++) {
            double angle = level.getRandom().nextDouble() * 2 * Math.PI;
            // The distance is whole-block: minDist plus nextInt of the span. For example, 20 and
            // 80 give 20 to 79. Math.max keeps nextInt's bound at least 1.
            double dist  = minDist + level.getRandom().nextInt(Math.max(1, maxDist - minDist));
            int x = (int)(player.getX() + Math.cos(angle) * dist);
            int z = (int)(player.getZ() + Math.sin(angle) * dist);

            double distSq = (x - player.getX()) * (x - player.getX())
                          + (z - player.getZ()) * (z - player.getZ());
            if (distSq < (double) minDist * minDist) continue;

            // For example, a player at y 64 scans feet from y 74 down to y 45. The first floor
            // found is the highest one in that range.
            int startY = Math.min((int)player.getY() + 10, 250);
            int endY   = Math.max(-60, (int)player.getY() - 20);
            for (int y = startY; y > endY; y--) {
                BlockPos floor = new BlockPos(x, y - 1, z);
                BlockPos feet  = new BlockPos(x, y, z);
                BlockPos head  = new BlockPos(x, y + 1, z);
                if (level.getBlockState(floor).isSolid()
                        && level.getBlockState(feet).isAir()
                        && level.getBlockState(head).isAir()
                        && level.getFluidState(feet).isEmpty()) {
                    return feet;
                }
            }
        }
        return null;
    }

    private static BlockPos findAlgorithmPackSpawnPos(ServerLevel level, ServerPlayer player) {
        for (int attempt = 0; attempt < 10; attempt++) {
            double angle = level.getRandom().nextDouble() * 2 * Math.PI;
            // 65 plus a value from -5 to +5 gives 60 to 70 blocks. The check below rejects points
            // truncated under 60.
            double dist  = ALGORITHM_PACK_SPAWN_DIST + level.getRandom().nextDouble() * 10.0 - 5.0; // 60–70 blocks
            int x = (int)(player.getX() + Math.cos(angle) * dist);
            int z = (int)(player.getZ() + Math.sin(angle) * dist);

            // Must be at least 60 blocks from player
            double distSq = (x - player.getX()) * (x - player.getX())
                          + (z - player.getZ()) * (z - player.getZ());
            if (distSq < 60.0 * 60.0) continue;

            int startY = Math.min((int)player.getY() + 10, 250);
            int endY   = Math.max(-60, (int)player.getY() - 20);
            for (int y = startY; y > endY; y--) {
                BlockPos floor = new BlockPos(x, y - 1, z);
                BlockPos feet  = new BlockPos(x, y, z);
                BlockPos head  = new BlockPos(x, y + 1, z);
                if (level.getBlockState(floor).isSolid()
                        && level.getBlockState(feet).isAir()
                        && level.getBlockState(head).isAir()
                        && level.getFluidState(feet).isEmpty()) {
                    return feet;
                }
            }
        }
        return null;
    }


    // -------------------------------------------------------------------------
    // Hazel Mining spawn
    // -------------------------------------------------------------------------

    private static void tickHazelMining(MinecraftServer server) {
        for (ServerLevel level : server.getAllLevels()) {
            boolean isOverworld = level.dimension().equals(Level.OVERWORLD);
            boolean isNether    = level.dimension().equals(Level.NETHER);
            if (!isOverworld && !isNether) continue;
            if (level.players().isEmpty()) continue;

            // GLOBAL CAP: max 1 across all dimensions
            AABB box = cachedScanBox != null ? cachedScanBox : buildScanBox(server);
            long count = 0;
            for (ServerLevel sl : server.getAllLevels()) {
                count += sl.getEntitiesOfClass(HazelMiningEntity.class, box, e -> e.isAlive() && !e.isRemoved()).size();
            }
            if (count >= MAX_HAZEL_MINING_GLOBAL) continue;

            if (level.getRandom().nextInt(adjustChance(HAZEL_MINING_SPAWN_CHANCE)) != 0) continue;

            List<ServerPlayer> eligible = getEligible(level);
            if (eligible.isEmpty()) continue;

            ServerPlayer target = eligible.get(level.getRandom().nextInt(eligible.size()));

            int playerY = target.blockPosition().getY();
            // The player must be at y -20 or lower in the overworld, or at y 45 or lower in the
            // nether.
            if (isOverworld && playerY > -20) continue;
            if (isNether    && playerY >  45) continue;

            // A player who can see the sky from their feet block is skipped, so only covered, deep
            // positions qualify.
            if (level.canSeeSky(target.blockPosition())) continue;

            BlockPos spawnPos = findMinerSpawnPos(level, target);
            if (spawnPos == null) continue;

            HazelMiningEntity miner = ModEntities.HAZEL_MINING.get().create(level);
            if (miner == null) continue;

            miner.moveTo(
                    spawnPos.getX() + 0.5, spawnPos.getY(),
                    spawnPos.getZ() + 0.5,
                    level.getRandom().nextFloat() * 360.0f, 0);
            miner.setPersistenceRequired();
            level.addFreshEntity(miner);
            // setupMimicry runs after the entity is added to the level.
            miner.setupMimicry(level);
            System.out.println("[BrokenArray] Spawned HazelMining at " + spawnPos.getX() + ", " + spawnPos.getY() + ", " + spawnPos.getZ());
            return;
        }
    }

    @Nullable
    private static BlockPos findMinerSpawnPos(ServerLevel level, ServerPlayer player) {
        BlockPos center = player.blockPosition();
        int targetY = center.getY();

        for (int attempt = 0; attempt < 15; attempt++) {
            double angle = level.getRandom().nextDouble() * Math.PI * 2;
            // The miner is placed 28 to 32 blocks from the player, at the player's own y to start
            // with.
            double dist  = 28.0 + level.getRandom().nextDouble() * 4.0;
            int x = (int)(center.getX() + Math.cos(angle) * dist);
            int z = (int)(center.getZ() + Math.sin(angle) * dist);
            BlockPos pos = new BlockPos(x, targetY, z);

            BlockState state = level.getBlockState(pos);
            // This returns a solid block's position, not an air spot above one. The dy loop also
            // tries up to two blocks above and below.
            if (state.isSolid() && !state.isAir() && !state.liquid()) return pos;
            for (int dy = -2; dy <= 2; dy++) {
                BlockPos adjusted = pos.offset(0, dy, 0);
                BlockState adjState = level.getBlockState(adjusted);
                if (adjState.isSolid() && !adjState.isAir() && !adjState.liquid()) return adjusted;
            }
        }
        return null;
    }

    // -------------------------------------------------------------------------
    // Static mobs: global cap 1 per type (uses cached AABB)
    // -------------------------------------------------------------------------

    private static void refreshAtlasCache(MinecraftServer server) {
        atlasExistsCache.clear();
        villageCache.clear();
        // The presence cache covers the Atlas mobs and the fake player, checked only in the
        // overworld, inside the scan box.
        AABB box = cachedScanBox != null ? cachedScanBox : buildScanBox(server);
        for (ServerLevel sl : server.getAllLevels()) {
            if (!sl.dimension().equals(Level.OVERWORLD)) continue;
            checkAndCache(sl, box, AtlasZombieEntity.class);
            checkAndCache(sl, box, AtlasSkeletonEntity.class);
            checkAndCache(sl, box, AtlasCreeperEntity.class);
            checkAndCache(sl, box, AtlasCowEntity.class);
            checkAndCache(sl, box, AtlasHorseEntity.class);
            checkAndCache(sl, box, AtlasSheepEntity.class);
            checkAndCache(sl, box, AtlasPigEntity.class);
            checkAndCache(sl, box, AtlasVillagerEntity.class);
            checkAndCache(sl, box, AtlasFakePlayerEntity.class);
        }
    }

    private static <T extends Entity> void checkAndCache(ServerLevel level, AABB box, Class<T> cls) {
        // A class already marked present stays present, so a true from an earlier level is never
        // overwritten.
        if (atlasExistsCache.getOrDefault(cls, false)) return;
        atlasExistsCache.put(cls, !level.getEntitiesOfClass(cls, box, e -> e.isAlive() && !e.isRemoved()).isEmpty());
    }

    private static boolean atlasEntityExistsGlobally(Class<?> cls) {
        // A class the cache has never seen counts as absent.
        return atlasExistsCache.getOrDefault(cls, false);
    }

    private static void trySpawnNearPlayer(ServerLevel level, ServerPlayer player) {
        boolean isNight = !level.isDay();
        boolean hardmode = isHardmode();

        // Static spawns are attempted before the per-player spawn cooldown check
        trySpawnStaticNearPlayer(level, player);

        // Static aside, every spawn below needs the player's cooldown to have run out.
        if (!canSpawnNearPlayer(player)) return;

        int convexChance = adjustChance(34);
        // A mineshaft Convex can be tried only while the player is below y 40 and fewer than 20
        // exist.
        if (player.getBlockY() < 40 && canSpawnConvexMineshaft(level.getServer())) {
            if (level.getRandom().nextInt(convexChance) == 0) {
                ConvexEntity convex = spawnConvexMineshaftStalkNearPlayer(level, player);
                if (convex != null) {
                    // Its despawn clock starts at spawn, not when the cleanup pass first sees it.
                    registerConvexMineshaftSpawn(convex.getUUID(), level.getServer());
                    markSpawnNearPlayer(player);
                    return;
                }
            }
        }

        // Hardmode / Normal mode spawning
        if (hardmode) {
            // Only Creeper spawns here (still night-only, still 1 global cap)

            if (isNight && !atlasEntityExistsGlobally(AtlasCreeperEntity.class)) {
                // isPlayerInCave tests the block above the player's feet. In a cave the spawn spot
                // is searched under cover and the rarer cave chance is used.
                boolean cave = isPlayerInCave(player);
                int hostileSurfaceChance = adjustChance(270);
                int hostileCaveChance = adjustChance(480);

                if (level.getRandom().nextInt(cave ? hostileCaveChance : hostileSurfaceChance) == 0) {
                    if (spawnAtlasEntityAroundPlayer(level, player,
                            ModEntities.ATLAS_CREEPER.get(), 50, cave)) {
                        playCaveSoundForPlayer(level, player);
                        atlasExistsCache.put(AtlasCreeperEntity.class, true);
                        markSpawnNearPlayer(player);
                        return;
                    }
                }
            }
        } else {
            // In normal mode zombie, skeleton and creeper are tried in that order at night. The
            // first one that spawns ends the call.
            int hostileSurfaceChance = adjustChance(90);
            int hostileCaveChance = adjustChance(160);

            if (isNight && !atlasEntityExistsGlobally(AtlasZombieEntity.class)) {
                boolean cave = isPlayerInCave(player);
                if (level.getRandom().nextInt(cave ? hostileCaveChance : hostileSurfaceChance) == 0) {
                    if (spawnAtlasEntityAroundPlayer(level, player,
                            ModEntities.ATLAS_ZOMBIE.get(), 50, cave)) {
                        playCaveSoundForPlayer(level, player);
                        atlasExistsCache.put(AtlasZombieEntity.class, true);
                        markSpawnNearPlayer(player);
                        return;
                    }
                }
            }

            if (isNight && !atlasEntityExistsGlobally(AtlasSkeletonEntity.class)) {
                boolean cave = isPlayerInCave(player);
                if (level.getRandom().nextInt(cave ? hostileCaveChance : hostileSurfaceChance) == 0) {
                    if (spawnAtlasEntityAroundPlayer(level, player,
                            ModEntities.ATLAS_SKELETON.get(), 50, cave)) {
                        playCaveSoundForPlayer(level, player);
                        atlasExistsCache.put(AtlasSkeletonEntity.class, true);
                        markSpawnNearPlayer(player);
                        return;
                    }
                }
            }

            if (isNight && !atlasEntityExistsGlobally(AtlasCreeperEntity.class)) {
                boolean cave = isPlayerInCave(player);
                if (level.getRandom().nextInt(cave ? hostileCaveChance : hostileSurfaceChance) == 0) {
                    if (spawnAtlasEntityAroundPlayer(level, player,
                            ModEntities.ATLAS_CREEPER.get(), 50, cave)) {
                        playCaveSoundForPlayer(level, player);
                        atlasExistsCache.put(AtlasCreeperEntity.class, true);
                        markSpawnNearPlayer(player);
                        return;
                    }
                }
            }

            int passiveChance = adjustChance(90);

            // The && chain checks the cache first, then rolls, then spawns. A failed roll skips
            // the position search.
            if (!atlasEntityExistsGlobally(AtlasCowEntity.class)
                    && level.getRandom().nextInt(passiveChance) == 0
                    && spawnAtlasEntityAroundPlayer(level, player, ModEntities.ATLAS_COW.get(), 50, false)) {
                playCaveSoundForPlayer(level, player);
                atlasExistsCache.put(AtlasCowEntity.class, true);
                markSpawnNearPlayer(player);
                return;
            }

            if (!atlasEntityExistsGlobally(AtlasHorseEntity.class)
                    && level.getRandom().nextInt(passiveChance) == 0
                    && spawnAtlasEntityAroundPlayer(level, player, ModEntities.ATLAS_HORSE.get(), 50, false)) {
                playCaveSoundForPlayer(level, player);
                atlasExistsCache.put(AtlasHorseEntity.class, true);
                markSpawnNearPlayer(player);
                return;
            }

            if (!atlasEntityExistsGlobally(AtlasSheepEntity.class)
                    && level.getRandom().nextInt(passiveChance) == 0
                    && spawnAtlasEntityAroundPlayer(level, player, ModEntities.ATLAS_SHEEP.get(), 50, false)) {
                playCaveSoundForPlayer(level, player);
                atlasExistsCache.put(AtlasSheepEntity.class, true);
                markSpawnNearPlayer(player);
                return;
            }

            if (!atlasEntityExistsGlobally(AtlasPigEntity.class)
                    && level.getRandom().nextInt(passiveChance) == 0
                    && spawnAtlasEntityAroundPlayer(level, player, ModEntities.ATLAS_PIG.get(), 50, false)) {
                playCaveSoundForPlayer(level, player);
                atlasExistsCache.put(AtlasPigEntity.class, true);
                markSpawnNearPlayer(player);
                return;
            }

            if (!atlasEntityExistsGlobally(AtlasVillagerEntity.class)) {
                boolean inVillage = isPlayerNearVillage(level, player);
                // Near villagers the odds are 1 in 35, otherwise 1 in 135, both at multiplier 1.
                int villagerChance = inVillage ? adjustChance(35) : adjustChance(135);
                if (level.getRandom().nextInt(villagerChance) == 0) {
                    if (spawnAtlasEntityAroundPlayer(level, player, ModEntities.ATLAS_VILLAGER.get(), 50, false)) {
                        playCaveSoundForPlayer(level, player);
                        atlasExistsCache.put(AtlasVillagerEntity.class, true);
                        markSpawnNearPlayer(player);
                        return;
                    }
                }
            }

            int clusterChance = adjustChance(220);
            if (level.getRandom().nextInt(clusterChance) == 0) {
                // spawnFakeMobCluster returns nothing, so the cooldown is stamped even when no
                // spot is found.
                spawnFakeMobCluster(level, player);
                markSpawnNearPlayer(player);
            }
        }
    }

    // -------------------------------------------------------------------------
    // Spawn dimension
    // -------------------------------------------------------------------------

    private static void spawnAxiomAroundPlayerAlgorithm(ServerLevel level, ServerPlayer player) {
        // Axiom lands 50 to 99 blocks from the player, facing yaw 0.
        BlockPos spawnPos = findAlgorithmDimSpawnPos(level, player, 50, 100);
        if (spawnPos == null) return;

        AxiomEntity entity = ModEntities.AXIOM.get().create(level);
        if (entity == null) return;

        entity.moveTo(spawnPos.getX() + 0.5, spawnPos.getY(), spawnPos.getZ() + 0.5, 0, 0);
        entity.setPersistenceRequired();
        level.addFreshEntity(entity);
        System.out.println("[BrokenArray] Spawned Axiom at " + spawnPos.getX() + ", " + spawnPos.getY() + ", " + spawnPos.getZ());

        // Every player in the algorithm level hears the hum at their own position and gets the
        // chat line.
        for (ServerPlayer p : level.players()) {
            level.playSound(null, p.getX(), p.getY(), p.getZ(),
                    ModSounds.AXIOM_HUM.get(), SoundSource.HOSTILE, 1.0F, 1.0F);
            p.sendSystemMessage(Component.literal("§f<Axiom> §ffinding.player boolean"));
        }
    }

    private static void tickEndAtlasSit(MinecraftServer server) {
        if (endAtlasSitAlive) {
            if (!endAtlasSitExistsInEnd(server)) {
                endAtlasSitAlive = false;
            }
            return;
        }

        ServerLevel endLevel = server.getLevel(Level.END);
        if (endLevel == null) return;

        if (endLevel.players().isEmpty()) return;

        // A stalker found in the End with the flag still clear, for example after a restart, sets
        // the flag and skips spawning.
        if (endAtlasSitExistsInEnd(server)) {
            endAtlasSitAlive = true;
            return;
        }

        if (endLevel.getRandom().nextInt(END_ATLAS_SIT_SPAWN_CHANCE) != 0) return;

        List<ServerPlayer> eligible = getEligible(endLevel);
        if (eligible.isEmpty()) return;

        ServerPlayer target = eligible.get(endLevel.getRandom().nextInt(eligible.size()));
        if (!canSpawnNearPlayer(target)) return;

        BlockPos pos = findEndAtlasSitSpawnPos(endLevel, target);
        if (pos == null) return;

        AtlasStalkerEntity stalker = ModEntities.ATLAS_STALKER.get().create(endLevel);
        if (stalker == null) return;

        stalker.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5,
                endLevel.getRandom().nextFloat() * 360.0f, 0);
        stalker.setPersistenceRequired();
        // The End spawn uses the BED_SPAWN context, whatever the player's surroundings.
        stalker.setupContext(AtlasStalkerEntity.StalkerContext.BED_SPAWN);
        endLevel.addFreshEntity(stalker);
        markSpawnNearPlayer(target);
        System.out.println("[BrokenArray] Spawned End Atlas Sit at " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ());
        endAtlasSitAlive = true;
    }

    private static boolean endAtlasSitExistsInEnd(MinecraftServer server) {
        ServerLevel endLevel = server.getLevel(Level.END);
        if (endLevel == null) return false;
        // Any AtlasStalkerEntity in the End's ±10000 box counts, whatever its context.
        AABB scanBox = new AABB(-10000, -64, -10000, 10000, 320, 10000);
        return !endLevel.getEntitiesOfClass(AtlasStalkerEntity.class, scanBox,
                e -> e.isAlive() && !e.isRemoved()).isEmpty();
    }

    @Nullable
    private static BlockPos findEndAtlasSitSpawnPos(ServerLevel level, ServerPlayer player) {
        for (int attempt = 0; attempt < 15; attempt++) {
            double angle = level.getRandom().nextDouble() * Math.PI * 2;
            // 25 plus up to 25 gives 25 to 50 blocks. 625 below is 25 squared, the minimum after
            // truncation.
            double dist  = END_ATLAS_SIT_MIN_DIST + level.getRandom().nextDouble() * 25.0;
            int x = (int)(player.getX() + Math.cos(angle) * dist);
            int z = (int)(player.getZ() + Math.sin(angle) * dist);

            double dx = x - player.getX(), dz = z - player.getZ();
            if (dx * dx + dz * dz < 625.0) continue;

            int y = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
            if (y <= 0 || y >= 319) continue;

            BlockPos pos = new BlockPos(x, y, z);
            BlockState ground = level.getBlockState(pos.below());
            if (!ground.is(Blocks.END_STONE)) continue;
            if (!level.getBlockState(pos).isAir()) continue;
            // The spot and the four blocks above it must be air, which leaves a five-block clear
            // column on end stone.
            for (int dy = 1; dy <= 4; dy++) {
                if (!level.getBlockState(pos.above(dy)).isAir()) { pos = null; break; }
            }
            if (pos != null) return pos;
        }
        return null;
    }

    // -------------------------------------------------------------------------
    // Atlas Stalker
    // -------------------------------------------------------------------------

    private static void tickAtlasStalker(MinecraftServer server) {
        boolean hardmode = isHardmode();

        for (ServerLevel level : server.getAllLevels()) {
            if (!level.dimension().equals(Level.OVERWORLD)) continue;
            if (level.players().isEmpty()) continue;

            AABB box = cachedScanBox != null ? cachedScanBox : buildScanBox(server);
            // Only one stalker per overworld scan box. An existing one skips the level.
            boolean exists = !level.getEntitiesOfClass(AtlasStalkerEntity.class, box,
                    e -> e.isAlive() && !e.isRemoved()).isEmpty();
            if (exists) continue;

            List<ServerPlayer> eligible = getEligible(level);
            if (eligible.isEmpty()) continue;

            ServerPlayer target = eligible.get(level.getRandom().nextInt(eligible.size()));
            AtlasStalkerEntity.StalkerContext ctx = pickStalkerContext(level, target);
            if (ctx == null) continue;
            // A window context during the day is skipped.
            if (ctx == AtlasStalkerEntity.StalkerContext.WINDOW && level.isDay()) continue;

            // These odds are fixed and not passed through adjustChance. For example, a door
            // context is 1 in 65 normally and 1 in 25 in hardmode.
            int chance = switch (ctx) {
                case DOOR         -> hardmode ? 25 : 65;
                case WINDOW       -> hardmode ? 25 : 65;
                case BED_SPAWN    -> hardmode ? 9  : 23;
                case VILLAGE      -> hardmode ? 32 : 82;
                case MINESHAFT    -> hardmode ? 45 : 115;
            };
            if (level.getRandom().nextInt(chance) != 0) continue;

            BlockPos pos = findStalkerSpawnPos(level, target, ctx);
            if (pos == null) continue;

            AtlasStalkerEntity stalker = ModEntities.ATLAS_STALKER.get().create(level);
            if (stalker == null) continue;

            stalker.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5,
                    level.getRandom().nextFloat() * 360.0f, 0);
            stalker.setPersistenceRequired();
            // The context is set before the entity is added, so it is in place when the stalker
            // joins the level.
            stalker.setupContext(ctx);
            level.addFreshEntity(stalker);
            playCaveSoundForPlayer(level, target);
            System.out.println("[BrokenArray] Spawned AtlasStalker (" + ctx.name() + ") at " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ());
            return;
        }
    }

    // -------------------------------------------------------------------------
    // Galgalim
    // -------------------------------------------------------------------------

    private static void tickGalgalim(MinecraftServer server) {
        if (galgalimAlive) {
            if (!entityExistsGlobally(server, GalgalimEntity.class)) {
                galgalimAlive = false;
            }
            return;
        }

        int chance = adjustChance(GALGALIM_SPAWN_CHANCE);
        for (ServerLevel level : server.getAllLevels()) {
            if (!level.dimension().equals(Level.OVERWORLD)) continue;
            if (level.players().isEmpty()) continue;

            AABB box = cachedScanBox != null ? cachedScanBox : buildScanBox(server);
            long count = level.getEntitiesOfClass(GalgalimEntity.class, box,
                    e -> e.isAlive() && !e.isRemoved()).size();
            if (count >= MAX_GALGALIM_GLOBAL) continue;

            if (level.getRandom().nextInt(chance) != 0) continue;

            List<ServerPlayer> eligible = getEligible(level);
            if (eligible.isEmpty()) continue;

            ServerPlayer target = eligible.get(level.getRandom().nextInt(eligible.size()));
            if (!canSpawnNearPlayer(target)) continue;

            BlockPos pos = findGalgalimSpawnPos(level, target);
            if (pos == null) continue;

            GalgalimEntity galgalim = ModEntities.GALGALIM.get().create(level);
            if (galgalim == null) continue;

            galgalim.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5,
                    level.getRandom().nextFloat() * 360.0f, 0);
            galgalim.setPersistenceRequired();
            level.addFreshEntity(galgalim);
            // Records the spawn time for the 6000-tick despawn in tickGalgalimDespawn.
            galgalimSpawnTimes.put(galgalim.getUUID(), getServerGameTime(server));
            markSpawnNearPlayer(target);
            System.out.println("[BrokenArray] Spawned Galgalim at " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ());
            galgalimAlive = true;
            return;
        }
    }


    // -------------------------------------------------------------------------
    // Galgalim — 5-minute despawn
    // -------------------------------------------------------------------------

    private static void tickGalgalimDespawn(MinecraftServer server, long now) {
        if (galgalimSpawnTimes.isEmpty()) return;

        Iterator<Map.Entry<UUID, Long>> iter = galgalimSpawnTimes.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<UUID, Long> entry = iter.next();
            UUID uid = entry.getKey();
            long spawnedAt = entry.getValue();

            // Entries younger than 6000 ticks are skipped. For example, one spawned at 2000
            // expires at 8000.
            if (now - spawnedAt < GALGALIM_DESPAWN_TICKS) continue; // not old enough

            boolean found = false;
            for (ServerLevel sl : server.getAllLevels()) {
                Entity e = sl.getEntity(uid);
                if (e instanceof GalgalimEntity galgalim && galgalim.isAlive() && !galgalim.isRemoved()) {
                    galgalim.discard();
                    found = true;
                    break;
                }
            }
            // The entry is dropped whether or not a live Galgalim was found.
            iter.remove();
            if (found) System.out.println("[BrokenArray] Galgalim despawned after 5 minutes");
        }
    }

    @Nullable
    private static BlockPos findGalgalimSpawnPos(ServerLevel level, ServerPlayer player) {
        for (int attempt = 0; attempt < 10; attempt++) {
            double angle = level.getRandom().nextDouble() * Math.PI * 2.0;
            // 45 plus up to 30 gives 45 to 75 blocks.
            double dist  = GALGALIM_MIN_DIST + level.getRandom().nextDouble() * 30.0; // 45-75 blocks

            int x = (int)(player.getX() + Math.cos(angle) * dist);
            int z = (int)(player.getZ() + Math.sin(angle) * dist);

            double dx = x - player.getX(), dz = z - player.getZ();
            if (dx*dx + dz*dz < GALGALIM_MIN_DIST * GALGALIM_MIN_DIST) continue;

            // WORLD_SURFACE heightmap gives the topmost surface of the column.
            int y = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
            if (y <= 0 || y >= 312) continue; // sanity-check against weird columns

            BlockPos pos = new BlockPos(x, y, z);

            // Ground must be a solid block
            if (!level.getBlockState(pos.below()).isSolid()) continue;

            // Spawn position must not be inside a liquid
            if (!level.getFluidState(pos).isEmpty()) continue;

            // 7 blocks of clearance
            boolean clearance = true;
            // The spot and the six blocks above it must be air.
            for (int dy = 0; dy < 7; dy++) {
                if (!level.getBlockState(pos.above(dy)).isAir()) { clearance = false; break; }
            }
            if (!clearance) continue;

            // Must have direct sky exposure — rejects any position at or below
            // cave floor level regardless of block-light availability
            if (!level.canSeeSky(pos)) continue;

            return pos;
        }
        return null;
    }

    // -------------------------------------------------------------------------

    private static void tickTenebris(MinecraftServer server) {
        if (tenebrisAlive) {
            // Cheap check: does the entity still exist?
            if (!entityExistsGlobally(server, TenebrisEntity.class)) {
                tenebrisAlive = false;
            }
            return;
        }

        int chance = adjustChance(TENEBRIS_SPAWN_CHANCE); // base 1-in-40 chance
        for (ServerLevel level : server.getAllLevels()) {
            if (!level.dimension().equals(Level.OVERWORLD)) continue;
            if (level.players().isEmpty()) continue;
            // Tenebris spawns only at night. Here the roll comes before the cap count, so a failed
            // roll skips the query.
            if (level.isDay()) continue;
            if (level.getRandom().nextInt(chance) != 0) continue;

            AABB box = cachedScanBox != null ? cachedScanBox : buildScanBox(server);
            long count = level.getEntitiesOfClass(TenebrisEntity.class, box,
                    e -> e.isAlive() && !e.isRemoved()).size();
            if (count >= MAX_TENEBRIS_GLOBAL) continue;

            List<ServerPlayer> eligible = getEligible(level);
            if (eligible.isEmpty()) continue;

            ServerPlayer target = eligible.get(level.getRandom().nextInt(eligible.size()));
            if (!canSpawnNearPlayer(target)) continue;

            BlockPos pos = findTenebrisSpawnPos(level, target);
            if (pos == null) continue;

            var tenebris = ModEntities.TENEBRIS.get().create(level);
            if (tenebris == null) continue;

            tenebris.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5,
                    level.getRandom().nextFloat() * 360F, 0F);
            tenebris.setPersistenceRequired();
            level.addFreshEntity(tenebris);
            markSpawnNearPlayer(target);
            System.out.println("[BrokenArray] Spawned Tenebris at "
                    + pos.getX() + ", " + pos.getY() + ", " + pos.getZ());
            tenebrisAlive = true;
            return;
        }
    }

    @Nullable
    private static BlockPos findTenebrisSpawnPos(ServerLevel level, ServerPlayer player) {
        for (int attempt = 0; attempt < 15; attempt++) {
            double angle = level.getRandom().nextDouble() * Math.PI * 2.0;
            // 40 plus up to 40 gives 40 to 80 blocks.
            double dist  = TENEBRIS_MIN_DIST + level.getRandom().nextDouble() * 40.0; // 40-80 blocks

            int x = (int)(player.getX() + Math.cos(angle) * dist);
            int z = (int)(player.getZ() + Math.sin(angle) * dist);

            double dx = x - player.getX(), dz = z - player.getZ();
            if (dx*dx + dz*dz < TENEBRIS_MIN_DIST*TENEBRIS_MIN_DIST) continue;

            int y = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
            if (y <= 0 || y >= 319) continue; // skip columns with no valid surface

            BlockPos pos = new BlockPos(x, y, z);
            var below = level.getBlockState(pos.below());
            // Must stand on natural terrain
            boolean validGround = below.is(Blocks.GRASS_BLOCK)
                    || below.is(Blocks.STONE)
                    || below.is(Blocks.COBBLESTONE)
                    || below.is(Blocks.MOSSY_COBBLESTONE)
                    || below.is(Blocks.DEEPSLATE)
                    || below.is(Blocks.COBBLED_DEEPSLATE);
            if (!validGround) continue;

            // Position must not be inside liquid
            if (!level.getFluidState(pos).isEmpty()) continue;

            // Must have sky exposure — rejects any position at or below cave floor
            // level regardless of current block-light availability
            if (!level.canSeeSky(pos)) continue;

            return pos;
        }
        return null;
    }

    // -------------------------------------------------------------------------
    // Crown Fragments
    // -------------------------------------------------------------------------

    @SubscribeEvent
    public static void onEntityKilledByCrownHolder(LivingDeathEvent event) {
        // Only Monster kills by a ServerPlayer count. The main hand is checked first, so a crown
        // fragment in each hand is credited once.
        if (!(event.getEntity() instanceof Monster)) return;
        DamageSource source = event.getSource();
        if (source == null) return;
        if (!(source.getEntity() instanceof ServerPlayer sp)) return;

        // Check main hand first, then off-hand
        ItemStack mainHand = sp.getMainHandItem();
        if (mainHand.getItem() instanceof CrownFragmentItem) {
            CrownFragmentItem.onPlayerKilledHostile(sp, mainHand);
            return;
        }
        ItemStack offHand = sp.getOffhandItem();
        if (offHand.getItem() instanceof CrownFragmentItem) {
            CrownFragmentItem.onPlayerKilledHostile(sp, offHand);
        }
    }

    // -------------------------------------------------------------------------
    // Atlas Stalker spawn logic
    // -------------------------------------------------------------------------

    @Nullable
    private static AtlasStalkerEntity.StalkerContext pickStalkerContext(ServerLevel level, ServerPlayer player) {
        BlockPos pos = player.blockPosition();

        // MINESHAFT: player is very deep underground
        if (pos.getY() <= -40) return AtlasStalkerEntity.StalkerContext.MINESHAFT;

        // WINDOW: 21×5×21 local scan for glass
        for (int x = -10; x <= 10; x++) {
            for (int y = -2; y <= 2; y++) {
                for (int z = -10; z <= 10; z++) {
                    BlockPos check = pos.offset(x, y, z);
                    var st = level.getBlockState(check);
                    // The name checks match any block whose toString contains "glass", for example
                    // stained glass panes.
                    if (st.is(Blocks.GLASS_PANE) || st.is(Blocks.GLASS)
                            || st.getBlock().toString().contains("glass_pane")
                            || st.getBlock().toString().contains("glass")) {
                        return AtlasStalkerEntity.StalkerContext.WINDOW;
                    }
                }
            }
        }

        // DOOR: 31×7×31 local scan for a door block
        for (int x = -15; x <= 15; x++) {
            for (int y = -3; y <= 3; y++) {
                for (int z = -15; z <= 15; z++) {
                    BlockPos check = pos.offset(x, y, z);
                    var block = level.getBlockState(check).getBlock();
                    if (block instanceof DoorBlock) {
                        return AtlasStalkerEntity.StalkerContext.DOOR;
                    }
                }
            }
        }

        // BED_SPAWN: player is within 50 blocks of world spawn OR inside/near a bed
        BlockPos spawn = level.getSharedSpawnPos();
        double distToSpawn = Math.sqrt(pos.distSqr(spawn));
        // Within 50 blocks of world spawn counts as BED_SPAWN, even with no bed near.
        if (distToSpawn <= 50) return AtlasStalkerEntity.StalkerContext.BED_SPAWN;

        for (int x = -10; x <= 10; x++) {
            for (int y = -2; y <= 2; y++) {
                for (int z = -10; z <= 10; z++) {
                    BlockPos check = pos.offset(x, y, z);
                    if (level.getBlockState(check).getBlock() instanceof BedBlock) {
                        return AtlasStalkerEntity.StalkerContext.BED_SPAWN;
                    }
                }
            }
        }

        // VILLAGE: any villager within 64 blocks
        boolean nearVillage = !level.getEntitiesOfClass(
                Villager.class,
                player.getBoundingBox().inflate(64), v -> v.isAlive()).isEmpty();
        if (nearVillage) return AtlasStalkerEntity.StalkerContext.VILLAGE;

        return null;
    }

    // -------------------------------------------------------------------------
    // Thren spawn logic
    // -------------------------------------------------------------------------

    private static void tickThren(MinecraftServer server) {
        int chance = adjustChance(THREN_SPAWN_CHANCE);
        for (ServerLevel level : server.getAllLevels()) {
            if (!level.dimension().equals(Level.OVERWORLD)) continue;
            if (level.players().isEmpty()) continue;

            AABB box = cachedScanBox != null ? cachedScanBox : buildScanBox(server);
            long count = 0;
            // The Thren cap is counted over every level inside the scan box.
            for (ServerLevel sl : server.getAllLevels())
                count += sl.getEntitiesOfClass(ThrenEntity.class, box,
                        e -> e.isAlive() && !e.isRemoved()).size();
            if (count >= MAX_THREN_GLOBAL) continue;
            if (level.getRandom().nextInt(chance) != 0) continue;

            List<ServerPlayer> eligible = getEligible(level);
            if (eligible.isEmpty()) continue;

            ServerPlayer target = eligible.get(level.getRandom().nextInt(eligible.size()));
            if (!canSpawnNearPlayer(target)) continue;

            BlockPos pos = findThrenSpawnPos(level, target);
            if (pos == null) continue;

            var thren = ModEntities.THREN.get().create(level);
            if (thren == null) continue;
            thren.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5,
                    level.getRandom().nextFloat() * 360F, 0F);
            thren.setPersistenceRequired();
            level.addFreshEntity(thren);
            markSpawnNearPlayer(target);
            System.out.println("[BrokenArray] Spawned Thren at "
                    + pos.getX() + ", " + pos.getY() + ", " + pos.getZ());
            return;
        }
    }

    @Nullable
    private static BlockPos findThrenSpawnPos(ServerLevel level, ServerPlayer player) {
        for (int attempt = 0; attempt < 15; attempt++) {
            double angle = level.getRandom().nextDouble() * Math.PI * 2.0;
            double dist  = THREN_MIN_DIST + level.getRandom().nextDouble() * 30.0;

            int x = (int)(player.getX() + Math.cos(angle) * dist);
            int z = (int)(player.getZ() + Math.sin(angle) * dist);

            double dx = x - player.getX(), dz = z - player.getZ();
            if (dx*dx + dz*dz < THREN_MIN_DIST*THREN_MIN_DIST) continue;

            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            if (y <= 0 || y >= 319) continue;

            BlockPos pos = new BlockPos(x, y, z);
            // The spot and the two blocks above it must be air.
            boolean clearance = level.getBlockState(pos).isAir()
                    && level.getBlockState(pos.above()).isAir()
                    && level.getBlockState(pos.above(2)).isAir();
            if (!clearance) continue;
            if (!level.getBlockState(pos.below()).isSolid()) continue;

            // Position must not be inside liquid
            if (!level.getFluidState(pos).isEmpty()) continue;

            // Must have sky exposure — rejects any position at or below cave floor
            // level regardless of current block-light availability
            if (!level.canSeeSky(pos)) continue;

            return pos;
        }
        return null;
    }

    // -------------------------------------------------------------------------

    @Nullable
    private static BlockPos findStalkerSpawnPos(ServerLevel level, ServerPlayer player,
                                                 AtlasStalkerEntity.StalkerContext ctx) {
        return switch (ctx) {
            // MINESHAFT reuses the generic floor scan: 15 to 29 blocks away, feet from 10 above to
            // 20 below the player.
            case MINESHAFT -> findAlgorithmDimSpawnPos(level, player, 15, 30);
            case VILLAGE   -> findSurfacePos(level, player.blockPosition(), 15, 35, false);
            // Neither surface context needs sky, so spots under cover are allowed.
            case BED_SPAWN -> findSurfacePos(level, player.blockPosition(), 20, 30, false);

            case DOOR -> {
                // Search locally around the player for the closest door.
                BlockPos doorBlock = findNearestStructureBlock(level, player.blockPosition(), ctx);
                // Door and window spots come from the nearest matching block, then
                // findOutsidePosition looks two to three blocks out from it.
                yield doorBlock == null ? null : findOutsidePosition(level, player, doorBlock, 2, 3);
            }

            case WINDOW -> {
                // Search locally around the player for the closest glass block.
                BlockPos glassBlock = findNearestStructureBlock(level, player.blockPosition(), ctx);
                yield glassBlock == null ? null : findOutsidePosition(level, player, glassBlock, 2, 3);
            }
        };
    }

    /**
     * Finds a position `minOffset`-`maxOffset` blocks from `structureBlock` in the horizontal
     * direction that best points away from `player` (i.e. the "outside" side).
     * <p>
     * Selection rule:
     * <ol>
     *   <li>Among the four horizontal directions, pick the one whose dot product with
     *       the player→struct vector is highest.</li>
     *   <li>Check that direction first; the path between the structure and the candidate
     *       must be clear and the candidate must be farther from the player than the structure.</li>
     *   <li>Otherwise fall back to the other three directions.</li>
     * </ol>
     * A candidate needs air at feet and head, solid ground and no liquid.
     * {@code isIndoorBlock} is checked unconditionally — a floor made of a room material
     * (smooth/polished stone, planks, carpet, wool) is always treated as indoor, rejecting the position.
     */
    @Nullable
    private static BlockPos findOutsidePosition(ServerLevel level, ServerPlayer player,
                                                BlockPos structureBlock, int minOffset, int maxOffset) {
        Direction[] horizontalDirs = {Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST};

        // Phase 1: find the direction that most directly points away from the player.
        Direction outsideDir = null;
        double bestDot = Double.NEGATIVE_INFINITY;
        // For example, player at (0, 0) and structure at (10, 2) give a unit vector of about
        // (0.98, 0.20). EAST scores 0.98 and is chosen.
        double toStructX = structureBlock.getX() - player.getX();
        double toStructZ = structureBlock.getZ() - player.getZ();
        double len = Math.sqrt(toStructX * toStructX + toStructZ * toStructZ);
        // When the player stands on the structure's column the vector has no length. No direction
        // is chosen and the method returns null.
        if (len > 0.001) {
            toStructX /= len;
            toStructZ /= len;
            for (Direction dir : horizontalDirs) {
                double dot = dir.getStepX() * toStructX + dir.getStepZ() * toStructZ;
                if (dot > bestDot) { bestDot = dot; outsideDir = dir; }
            }
        }
        if (outsideDir == null) return null;

        // Phase 2: validate the outside direction first.
        for (int offset = minOffset; offset <= maxOffset; offset++) {
            BlockPos candidate = structureBlock.relative(outsideDir, offset);
            var feetState   = level.getBlockState(candidate);
            var headState   = level.getBlockState(candidate.above());
            var groundState = level.getBlockState(candidate.below());

            if (!feetState.isAir()) continue;
            if (!headState.isAir()) continue;
            if (!groundState.isSolid()) continue;
            if (!level.getFluidState(candidate).isEmpty()) continue;
            if (isIndoorBlock(groundState)) continue; // room-material floor counts as indoor

            // Path between structure and outside position must be clear.
            boolean pathClear = true;
            // Doors and glass are allowed in the path, so a spot beyond a door or window is still
            // accepted.
            for (int step = 1; step < offset; step++) {
                BlockPos between = structureBlock.relative(outsideDir, step);
                var betweenState = level.getBlockState(between);
                if (betweenState.isSolid()
                        && !(betweenState.getBlock() instanceof DoorBlock)
                        && !betweenState.is(Blocks.GLASS)
                        && !betweenState.is(Blocks.GLASS_PANE)
                        && !betweenState.getBlock().toString().contains("glass")) {
                    pathClear = false; break;
                }
            }
            if (!pathClear) continue;

            // Must be strictly farther from the player than the structure is.
            double distToCandidate = Math.sqrt(player.distanceToSqr(
                    candidate.getX() + 0.5, candidate.getY(), candidate.getZ() + 0.5));
            double distToStructure = Math.sqrt(player.distanceToSqr(
                    structureBlock.getX() + 0.5, structureBlock.getY(), structureBlock.getZ() + 0.5));
            // The candidate must be farther from the player than the structure block, so the spot
            // is on the far side.
            if (distToCandidate <= distToStructure) continue;

            return candidate;
        }

        // Phase 3: fall back to the other three directions if the outside was blocked.
        List<Direction> others = new ArrayList<>(Arrays.asList(horizontalDirs));
        others.remove(outsideDir);
        // The fallback directions skip the path check and keep the other checks.
        for (Direction dir : others) {
            for (int offset = minOffset; offset <= maxOffset; offset++) {
                BlockPos candidate = structureBlock.relative(dir, offset);
                var feetState   = level.getBlockState(candidate);
                var headState   = level.getBlockState(candidate.above());
                var groundState = level.getBlockState(candidate.below());

                if (!feetState.isAir()) continue;
                if (!headState.isAir()) continue;
                if (!groundState.isSolid()) continue;
                if (!level.getFluidState(candidate).isEmpty()) continue;
                if (isIndoorBlock(groundState)) continue;

                double distToCandidate = Math.sqrt(player.distanceToSqr(
                        candidate.getX() + 0.5, candidate.getY(), candidate.getZ() + 0.5));
                double distToStructure = Math.sqrt(player.distanceToSqr(
                        structureBlock.getX() + 0.5, structureBlock.getY(), structureBlock.getZ() + 0.5));
                if (distToCandidate <= distToStructure) continue;

                return candidate;
            }
        }

        return null;
    }

    /**
     * Searches a small local cube around `playerPos` for a door or glass block and returns
     * the closest one.
     */
    @Nullable
    private static BlockPos findNearestStructureBlock(ServerLevel level, BlockPos playerPos,
                                                      AtlasStalkerEntity.StalkerContext ctx) {
        // Windows are searched within 10 blocks and doors within 15, both over ±3 in y.
        int radius = (ctx == AtlasStalkerEntity.StalkerContext.WINDOW) ? 10 : 15;
        BlockPos nearest = null;
        double nearestDist = Double.MAX_VALUE;
        for (int x = -radius; x <= radius; x++) {
            for (int y = -3; y <= 3; y++) {
                for (int z = -radius; z <= radius; z++) {
                    BlockPos check = playerPos.offset(x, y, z);
                    var st = level.getBlockState(check);
                    boolean match = (ctx == AtlasStalkerEntity.StalkerContext.DOOR)
                            ? st.getBlock() instanceof DoorBlock
                            : st.is(Blocks.GLASS_PANE) || st.is(Blocks.GLASS)
                                    || st.getBlock().toString().contains("glass");
                    if (!match) continue;
                    double dist = playerPos.distSqr(check);
                    // On ties the first block found is kept, because only a strictly smaller
                    // distance replaces it.
                    if (dist < nearestDist) { nearestDist = dist; nearest = check; }
                }
            }
        }
        return nearest;
    }

    private static boolean isIndoorBlock(BlockState state) {
        // Name checks for planks, carpet and wool also catch modded blocks whose names contain
        // those words.
        return state.is(Blocks.OAK_PLANKS) || state.is(Blocks.SPRUCE_PLANKS)
                || state.is(Blocks.BIRCH_PLANKS) || state.is(Blocks.JUNGLE_PLANKS)
                || state.is(Blocks.ACACIA_PLANKS) || state.is(Blocks.DARK_OAK_PLANKS)
                || state.is(Blocks.MANGROVE_PLANKS) || state.is(Blocks.CHERRY_PLANKS)
                || state.is(Blocks.BAMBOO_PLANKS) || state.is(Blocks.CRIMSON_PLANKS)
                || state.is(Blocks.WARPED_PLANKS)
                || state.is(Blocks.SMOOTH_STONE) || state.is(Blocks.POLISHED_ANDESITE)
                || state.is(Blocks.POLISHED_DIORITE) || state.is(Blocks.POLISHED_GRANITE)
                || state.getBlock().toString().contains("planks")
                || state.getBlock().toString().contains("carpet")
                || state.getBlock().toString().contains("wool");
    }

    /** Links a fake player to the player it mimics. */
    public static void registerFakePlayerMimicry(UUID fakePlayerUUID, UUID mimickedPlayerUUID,
                                                  int remainingTicks) {
        // A second fake for the same mimicked player replaces the first here. Registering also
        // clears any pause on the new fake.
        mimickedToFakePlayer.put(mimickedPlayerUUID, fakePlayerUUID);
        // Timer is running — fake player active
        fakePlayerPausedTicks.remove(fakePlayerUUID);
    }

    /** Removes a fake player from the mimicry registry. */
    public static void unregisterFakePlayer(UUID fakePlayerUUID) {
        // Removes one mapping whose value is this fake, then clears its pause entry.
        mimickedToFakePlayer.values().remove(fakePlayerUUID);
        fakePlayerPausedTicks.remove(fakePlayerUUID);
    }

    /** Called when the mimicked player disconnects — pause the fake player timer. */
    public static void onMimickedPlayerLeft(UUID mimickedPlayerUUID) {
        // Has an effect only when this player has a fake registered.
        UUID fakePlayerUUID = mimickedToFakePlayer.get(mimickedPlayerUUID);
        if (fakePlayerUUID != null) {
            // Mark as paused (-1 sentinel means "paused, no ticks counted")
            fakePlayerPausedTicks.put(fakePlayerUUID, -1);
        }
    }

    /** Called when the mimicked player rejoins — resume the fake player timer. */
    public static void onMimickedPlayerRejoined(UUID mimickedPlayerUUID) {
        UUID fakePlayerUUID = mimickedToFakePlayer.get(mimickedPlayerUUID);
        if (fakePlayerUUID != null) {
            fakePlayerPausedTicks.remove(fakePlayerUUID); // remove sentinel = resumed
        }
    }

    /** Returns true if the given fake player UUID has a paused timer. */
    public static boolean isFakePlayerTimerPaused(UUID fakePlayerUUID) {
        // Any key present counts as paused. The stored value is not read.
        return fakePlayerPausedTicks.containsKey(fakePlayerUUID);
    }

    // -------------------------------------------------------------------------
    // Fake animal/enemy cluster
    // -------------------------------------------------------------------------

    private static void spawnFakeMobCluster(ServerLevel level, ServerPlayer player) {
        // Despite the cluster name, one random type from these six is chosen and one entity is
        // spawned.
        var types = new EntityType[]{
                ModEntities.ATLAS_ZOMBIE.get(),    ModEntities.ATLAS_SKELETON.get(),
                ModEntities.ATLAS_CREEPER.get(),   ModEntities.ATLAS_COW.get(),
                ModEntities.ATLAS_SHEEP.get(),     ModEntities.ATLAS_PIG.get()
        };
        boolean cave = isPlayerInCave(player);
        spawnAtlasEntityAroundPlayer(level, player, types[level.getRandom().nextInt(types.length)], 50, cave);
    }


    private static ConvexEntity spawnConvexMineshaftStalkNearPlayer(ServerLevel level, ServerPlayer player) {
        int attempts = 10;

        for (int i = 0; i < attempts; i++) {
            double angle = level.getRandom().nextDouble() * Math.PI * 2;
            // 65 plus nextInt(20) gives 65 to 84 blocks. Truncated points under 65 are rejected
            // below.
            double distance = 65 + level.getRandom().nextInt(20);

            int spawnX = (int) (player.getX() + Math.cos(angle) * distance);
            int spawnZ = (int) (player.getZ() + Math.sin(angle) * distance);

            double distFromPlayer = Math.sqrt(
                    (spawnX - player.getX()) * (spawnX - player.getX()) +
                            (spawnZ - player.getZ()) * (spawnZ - player.getZ())
            );

            if (distFromPlayer < 65) continue;
            // The floor search starts no higher than y 39. For example, a player at y 20 checks
            // floors 15 down to -4.
            int startY = Math.min((int) player.getY(), 39);
            int spawnY = findCaveSpawnY(level, spawnX, startY, spawnZ);
            if (spawnY == Integer.MIN_VALUE || spawnY >= 40) continue;
            BlockPos pos = new BlockPos(spawnX, spawnY, spawnZ);
            // The found spot and the one above are checked again for air and the spot for fluid,
            // before creating the entity.
            if (!level.getBlockState(pos).isAir()) continue;
            if (!level.getBlockState(pos.above()).isAir()) continue;
            if (!level.getFluidState(pos).isEmpty()) continue;

            ConvexEntity convex = ModEntities.CONVEX_MINESHAFT_STALK.get().create(level);
            if (convex != null) {
                convex.moveTo(spawnX + 0.5, spawnY, spawnZ + 0.5,
                        level.getRandom().nextFloat() * 360F, 0F);
                convex.setPersistenceRequired();
                level.addFreshEntity(convex);
                System.out.println("[BrokenArray] Spawned Convex Mineshaft at " +
                        spawnX + ", " + spawnY + ", " + spawnZ +
                        " (distance from player: " + (int)distFromPlayer + " blocks)");
                return convex;
            }
        }
        return null;
    }

    // atlas events
    private static <T extends Mob> boolean spawnAtlasEntityAroundPlayer(
            ServerLevel level, ServerPlayer player, EntityType<T> type,
            int maxRadius, boolean requireCave) {
        for (int attempt = 0; attempt < 4; attempt++) {
            double angle = level.getRandom().nextDouble() * Math.PI * 2;
            // Callers pass 50, so the distance is 40 plus nextInt(10), which gives 40 to 49
            // blocks.
            double dist = 40 + level.getRandom().nextInt(Math.max(1, maxRadius - 40));
            double sx = player.getX() + Math.cos(angle) * dist;
            double sz = player.getZ() + Math.sin(angle) * dist;
            double dx = sx - player.getX();
            double dz = sz - player.getZ();
            if (dx*dx + dz*dz < 35*35) continue;

            int y;
            if (requireCave) {
                // Cave spots start the floor search from the player's own y, so the mob appears at
                // a similar depth.
                y = findCaveSpawnY(level, (int)Math.floor(sx), (int)(player.getY()), (int)Math.floor(sz));
            } else {
                y = level.getHeight(Heightmap.Types.WORLD_SURFACE, (int)Math.floor(sx), (int)Math.floor(sz));
            }
            // This rejects the no-result value from findCaveSpawnY and heights outside the build
            // range up to 319.
            if (y < level.getMinBuildHeight() || y > 319) continue;

            BlockPos pos = new BlockPos((int)Math.floor(sx), y, (int)Math.floor(sz));
            if (!level.getFluidState(pos).isEmpty()) continue;
            if (!level.getBlockState(pos.below()).isSolid()) continue;
            if (!level.getBlockState(pos).isAir()) continue;
            if (!level.getBlockState(pos.above()).isAir()) continue;

            T entity = type.create(level);
            if (entity == null) continue;
            // The exact sampled coordinates are used, not block centres, and yaw is 0.
            entity.moveTo(sx, y, sz, 0f, 0f);
            entity.setPersistenceRequired();
            level.addFreshEntity(entity);
            System.out.println("[BrokenArray] Spawned " + type.getDescriptionId() +
                    " at " + (int)sx + ", " + y + ", " + (int)sz);
            // Every entity spawned here gets a despawn timestamp, including passive ones.
            fakeMobSpawnTimes.put(entity.getUUID(), getServerGameTime(level.getServer()));
            return true;
        }
        return false;
    }

    /**
     * Scans downward from 5 below startY to just above minY and returns the feet position above a
     * solid floor with two air blocks and no sky, or Integer.MIN_VALUE. Example: startY 30 checks
     * floors 25 down to 6; the scan never goes below the level's minimum build height.
     */
    private static int findCaveSpawnY(ServerLevel level, int x, int startY, int z) {
        // For example, startY 30 gives minY 5, so floors 25 down to 6 are checked.
        int minY = Math.max(level.getMinBuildHeight(), startY - 25);
        for (int y = startY - 5; y > minY; y--) {
            BlockPos floor  = new BlockPos(x, y,   z);
            BlockPos body   = new BlockPos(x, y+1, z);
            BlockPos head   = new BlockPos(x, y+2, z);
            if (!level.getBlockState(floor).isSolid())   continue;
            if (!level.getBlockState(body).isAir())      continue;
            if (!level.getBlockState(head).isAir())      continue;
            if (level.canSeeSky(body))                   continue; // must be under cover
            return y + 1;
        }
        return Integer.MIN_VALUE;
    }

    private static boolean spawnAtlasFakePlayerAroundPlayer(ServerLevel level, ServerPlayer player) {
        for (int i = 0; i < 4; i++) {
            double angle = level.getRandom().nextDouble() * Math.PI * 2;
            // 50 plus nextInt(20) gives 50 to 69 blocks. Points under 45 after the double sums are
            // rejected.
            double distance = 50 + level.getRandom().nextInt(20);

            double spawnX = player.getX() + Math.cos(angle) * distance;
            double spawnZ = player.getZ() + Math.sin(angle) * distance;

            double distFromPlayer = Math.sqrt(
                    (spawnX - player.getX()) * (spawnX - player.getX()) +
                            (spawnZ - player.getZ()) * (spawnZ - player.getZ())
            );
            if (distFromPlayer < 45) continue;

            int y = level.getHeight(Heightmap.Types.WORLD_SURFACE, (int) Math.floor(spawnX), (int) Math.floor(spawnZ));
            if (y <= 0 || y > 319) continue;

            BlockPos pos = new BlockPos((int) Math.floor(spawnX), y, (int) Math.floor(spawnZ));
            if (!level.getFluidState(pos).isEmpty()) continue;
            if (!level.getBlockState(pos.below()).isSolid()) continue;
            if (!level.getBlockState(pos).isAir()) continue;

            AtlasFakePlayerEntity fake = ModEntities.ATLAS_FAKE_PLAYER.get().create(level);
            if (fake == null) continue;

            fake.moveTo(spawnX, y, spawnZ, 0f, 0f);
            fake.setPersistenceRequired();
            // Mimicry is set up before the fake joins the level, so it starts with the player's
            // data.
            fake.setupMimicry(player);
            level.addFreshEntity(fake);
            System.out.println("[BrokenArray] Spawned AtlasFakePlayer at " +
                    (int) spawnX + ", " + y + ", " + (int) spawnZ);
            return true;
        }
        return false;
    }

    private static BlockPos findSurfacePos(ServerLevel level, BlockPos centre,
                                           double minDist, double maxDist, boolean requireSky) {
        for (int i = 0; i < 8; i++) {
            double angle = level.getRandom().nextDouble() * Math.PI * 2;
            // For example, minDist 45 and maxDist 60 give a distance from 45 to just under 60.
            double dist = minDist + level.getRandom().nextDouble() * (maxDist - minDist);
            int x = (int)(centre.getX() + Math.cos(angle) * dist);
            int z = (int)(centre.getZ() + Math.sin(angle) * dist);
            double dx = x - centre.getX();
            double dz = z - centre.getZ();
            if (dx*dx + dz*dz < minDist*minDist) continue;
            int y = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
            // The heightmap gives the first free block above the top. Columns at 0 or below, or at
            // 319 or above, are skipped.
            if (y <= 0 || y >= 319) continue;
            BlockPos pos = new BlockPos(x, y, z);
            if (!level.getBlockState(pos).isAir()) continue;
            if (!level.getBlockState(pos.below()).isSolid()) continue;
            if (!level.getBlockState(pos).getFluidState().isEmpty()) continue;
            if (requireSky && !level.canSeeSky(pos)) continue;
            return pos;
        }
        return null;
    }

    private static BlockPos findPackSpawnPos(ServerLevel level, ServerPlayer player) {
        for (int i = 0; i < 12; i++) {
            double angle  = level.getRandom().nextDouble() * Math.PI * 2;
            // 40 plus up to 40 gives 40 to 80 blocks.
            double dist   = PACK_MIN_DIST + level.getRandom().nextDouble() * 40.0; // 40-80 blocks
            int x = (int)(player.getX() + Math.cos(angle) * dist);
            int z = (int)(player.getZ() + Math.sin(angle) * dist);

            double d = Math.sqrt((x - player.getX()) * (x - player.getX()) +
                    (z - player.getZ()) * (z - player.getZ()));
            if (d < PACK_MIN_DIST) continue;

            int y = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
            if (y <= 0 || y >= 319) continue;

            BlockPos pos = new BlockPos(x, y, z);
            if (!level.getBlockState(pos).isAir()) continue;
            if (!level.getBlockState(pos.below()).isSolid()) continue;
            if (!level.getBlockState(pos).getFluidState().isEmpty()) continue;

            // biome
            String biomePath = level.getBiome(pos).unwrapKey()
                    .map(k -> k.location().getPath()).orElse("");
            boolean invalid = false;
            for (String inv : PACK_INVALID_BIOMES)
                if (biomePath.contains(inv)) { invalid = true; break; }
            if (invalid) continue;

            boolean valid = false;
            for (String val : PACK_VALID_BIOMES)
                if (biomePath.contains(val)) { valid = true; break; }
            if (!valid) continue; // must be a forest/mountain biome

            return pos;
        }
        return null;
    }

    private static boolean isPlayerInCave(ServerPlayer player) {
        // Checks the block above the feet, the player's head, for sky.
        BlockPos head = player.blockPosition().above();
        return !player.level().canSeeSky(head);
    }

    // result is cached per player
    private static boolean isPlayerNearVillage(ServerLevel level, ServerPlayer player) {
        // computeIfAbsent runs the villager query once per player per spawn pass, using a 64-block
        // inflated bounding box.
        return villageCache.computeIfAbsent(player.getUUID(), uuid ->
                !level.getEntitiesOfClass(Villager.class, player.getBoundingBox().inflate(64.0),
                        v -> v.isAlive()).isEmpty());
    }

    private static void playCaveSoundForPlayer(ServerLevel level, ServerPlayer player) {
        ResourceLocation chosen = CAVE_SOUNDS[level.getRandom().nextInt(CAVE_SOUNDS.length)];
        // A null player means every client in range hears it. Volume 1.5 reaches farther than the
        // default range.
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvent.createVariableRangeEvent(chosen), SoundSource.AMBIENT, 1.5F, 1.0F);
    }

    private static boolean hasAnyPlayerEarnedAxiomAdvancement(MinecraftServer server) {
        // Only online players are checked. A missing advancement id gives false.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("brokenarray", "solving_equations");
        AdvancementHolder adv = server.getAdvancements().get(id);
        if (adv == null) return false;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            PlayerAdvancements pa = server.getPlayerList().getPlayerAdvancements(p);
            if (pa != null && pa.getOrStartProgress(adv).isDone()) return true;
        }
        return false;
    }

    private static List<ServerPlayer> getEligible(ServerLevel level) {
        // Creative and spectator players are never targets. The returned list cannot be modified.
        return level.players().stream()
                .filter(p -> !p.isCreative() && !p.isSpectator())
                .toList();
    }

    private static void tickChatActions(MinecraftServer server) {
        if (ModChatListener.PENDING_ACTIONS.isEmpty()) return;

        Iterator<Map.Entry<UUID, ModChatListener.PendingAction>> iter =
                ModChatListener.PENDING_ACTIONS.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<UUID, ModChatListener.PendingAction> entry = iter.next();
            ModChatListener.PendingAction action = entry.getValue();
            // Each tick adds one to every pending action. An action fires once ticksWaited reaches
            // delayTicks.
            action.ticksWaited++;
            if (action.ticksWaited < action.delayTicks) continue;

            iter.remove();
            // Removed now but run later on the server thread. The player is looked up when it
            // runs, so a dead or offline player is skipped.
            server.execute(() -> {
                ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
                if (player == null || !player.isAlive()) return;
                switch (action.type) {
                    case ATLAS_AGGRO:
                        ModChatListener.spawnAtlasAggro(player);
                        break;
                    case VEXORATH_AGGRO:
                        ModChatListener.spawnVexorathAggro(player);
                        break;
                    case REPLY:
                        ModChatListener.sendNullMessage(player, action.reply);
                        break;
                    default:
                        break;
                }
            });
        }
    }

    private static void tickExternalKickQueue(MinecraftServer server) {
        if (pendingExternalKicks.isEmpty()) return;

        Iterator<Map.Entry<UUID, Integer>> iter = pendingExternalKicks.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<UUID, Integer> entry = iter.next();
            // For example, a delay of 3 becomes 2, then 1, then fires on the third tick. A delay
            // of 1 fires on the first tick.
            int ticksLeft = entry.getValue() - 1;
            if (ticksLeft > 0) {
                entry.setValue(ticksLeft);
                continue;
            }

            iter.remove();
            UUID uuid = entry.getKey();
            server.execute(() -> {
                ServerPlayer player = server.getPlayerList().getPlayer(uuid);
                if (player == null) return;
                // Death lock and chase state are cleared before a possible disconnect.
                ModNetwork.sendDeathLockPacket(player, false);
                ModNetwork.sendChasePacket(player, false);
                boolean kick;
                try {
                    // A failure reading the config counts as kicking enabled, while
                    // tickPendingKicks reads the option directly.
                    kick = Config.ENABLE_KICKING.get();
                } catch (Exception e) {
                    kick = true;
                }
                if (kick) player.connection.disconnect(KICK_MESSAGE);
            });
        }
    }

    private static void tickPendingDiscards(MinecraftServer server) {
        if (pendingConvexDiscards.isEmpty()) return;

        Iterator<Map.Entry<UUID, Integer>> iter = pendingConvexDiscards.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<UUID, Integer> entry = iter.next();
            UUID uid = entry.getKey();
            int waited = entry.getValue();
            boolean found = false;
            for (ServerLevel level : server.getAllLevels()) {
                Entity entity = level.getEntity(uid);
                // A match in any level discards the Convex and clears its despawn entry.
                if (entity instanceof ConvexEntity convex && convex.isAlive()) {
                    convex.discard();
                    convexSpawnTimes.remove(uid);
                    found = true;
                    break;
                }
            }
            // keep retrying for up to 400 ticks until the entity is loaded
            if (!found && waited < MAX_DISCARD_RETRY_TICKS) {
                entry.setValue(waited + 1);
            } else {
                iter.remove();
            }
        }
    }

    // kill flag file
    public static void writeKillFlag(ServerPlayer player, UUID convexUUID) {
        try {
            // The file holds the Convex UUID as text. An IOException is only logged.
            Files.writeString(getFlagPath(player), convexUUID.toString());
        } catch (IOException e) {
            System.out.println("[BrokenArray] Failed to write kill flag: " + e.getMessage());
        }
    }

    private static boolean hasKillFlag(ServerPlayer player) {
        return Files.exists(getFlagPath(player));
    }

    private static UUID readAndDeleteKillFlag(ServerPlayer player) {
        Path path = getFlagPath(player);
        try {
            // The file is deleted on both the success and the failure path. Content that is not a
            // UUID gives null.
            String content = Files.readString(path).trim();
            Files.deleteIfExists(path);
            return UUID.fromString(content);
        } catch (Exception e) {
            try { Files.deleteIfExists(path); } catch (IOException ignored) {}
            return null;
        }
    }

    private static Path getFlagPath(ServerPlayer player) {
        // Kept in the world save root, one file per player UUID.
        return player.getServer()
                .getWorldPath(LevelResource.ROOT)
                .resolve("brokenarray_convex_kill.flag_" + player.getUUID());
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        // Order matters: migration, fake player resume, client state reset and kick cancel run
        // before the ban check can return.
        ModAdvancements.migrateLegacyPlayer(sp);
        onMimickedPlayerRejoined(sp.getUUID());
        ModNetwork.sendDeathLockPacket(sp, false);
        ModNetwork.sendChasePacket(sp, false);
        pendingExternalKicks.remove(sp.getUUID());
        float health = sp.getHealth();
        // NaN or zero health is set back to full, so a bad saved value cannot leave the player
        // dead on login.
        if (Float.isNaN(health) || health <= 0) sp.setHealth(sp.getMaxHealth());

        MinecraftServer server = sp.getServer();
        if (VexorathEntity.hasVexorathBan(server, sp.getUUID())) {
            // The disconnect is deferred to a later server task. The player is looked up again
            // there.
            server.execute(() -> {
                ServerPlayer p = server.getPlayerList().getPlayer(sp.getUUID());
                if (p != null) p.connection.disconnect(VEXORATH_KICK_MESSAGE);
            });
            return;
        }

        //obsolete entity chase
        if (sp.level().dimension().equals(ObsoleteDimension.OBSOLETE_DIM)) {
            ServerLevel obsoleteLevel = sp.serverLevel();
            // large box covering the dimension
            AABB scanArea = new AABB(
                    -10000, 0, -10000, 10000, 384, 10000
            );
            List<ObsoleteEntity> obsoletes = obsoleteLevel.getEntitiesOfClass(
                    ObsoleteEntity.class, scanArea,
                    e -> e.isAlive() && !e.isRemoved()
            );
            for (ObsoleteEntity ob : obsoletes) {
                ob.onPlayerJoinDimension(sp);
            }
        }

        // The remaining steps run only when a kill flag exists for this player.
        if (!hasKillFlag(sp)) return;

        UUID killerUUID = readAndDeleteKillFlag(sp);
        if (killerUUID == null) return;

        sp.getServer().execute(() -> {
            ServerPlayer p = sp.getServer().getPlayerList().getPlayer(sp.getUUID());
            if (p == null) return;

            // If the respawn dimension is unset or no longer loaded, this falls back to the
            // overworld. A missing respawn point, or a bed or an anchor with no free spot beside
            // it, falls back to the overworld's shared spawn.
            ServerLevel respawnLevel = null;
            ResourceKey<Level> respawnDim = p.getRespawnDimension();
            // The saved respawn dimension is used when set and loaded, and otherwise the
            // overworld.
            if (respawnDim != null)
                respawnLevel = p.getServer().getLevel(respawnDim);
            if (respawnLevel == null)
                respawnLevel = p.getServer().overworld();

            // A bed or an anchor puts the player on a free spot beside it, not inside the block.
            BlockPos respawnPos = p.getRespawnPosition();
            Vec3 standPos = respawnPos == null ? null
                    : ArrayExitBlock.findStandPos(respawnLevel, respawnPos, p.getRespawnAngle());
            if (standPos == null) {
                respawnLevel = p.getServer().overworld();
                standPos = Vec3.atBottomCenterOf(respawnLevel.getSharedSpawnPos());
            }

            p.setHealth(p.getMaxHealth());
            p.teleportTo(
                    respawnLevel,
                    standPos.x, standPos.y, standPos.z,
                    p.getYRot(), p.getXRot()
            );

            ModNetwork.sendDeathLockPacket(p, false);
            ModNetwork.sendChasePacket(p, false);
        });

        // The Convex is discarded at once where loaded. The retry queue covers a Convex that is
        // not loaded yet.
        discardKillerConvex(sp, killerUUID);
        pendingConvexDiscards.put(killerUUID, 0);
    }

    private static void discardKillerConvex(ServerPlayer sp, java.util.UUID killerUUID) {
        if (sp.getServer() == null) return;

        // Clear chase state first
        ModNetwork.sendChasePacket(sp, false);
        ModNetwork.sendDeathLockPacket(sp, false);

        for (net.minecraft.server.level.ServerLevel level : sp.getServer().getAllLevels()) {
            net.minecraft.world.entity.Entity entity = level.getEntity(killerUUID);
            if (entity instanceof com.jalviren.array.entity.ConvexEntity convex && convex.isAlive()) {
                convex.discard();
                convexSpawnTimes.remove(killerUUID);
                // Success also removes any pending retry entry for this Convex.
                pendingConvexDiscards.remove(killerUUID);
                return;
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Pauses any fake mimicking this player and clears all algorithm timers, so a returning
        // player starts fresh.
        onMimickedPlayerLeft(player.getUUID());
        algorithmPlayerTimer.remove(player.getUUID());
        axiomPostSpawnCooldown.remove(player.getUUID());
        algorithmReEntryCooldown.remove(player.getUUID());
        DontTurnBackEvent.onPlayerLeft(player);

    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        // Every respawn clears the client's death lock and chase overlays.
        ModNetwork.sendDeathLockPacket(sp, false);
        ModNetwork.sendChasePacket(sp, false);
    }
}
