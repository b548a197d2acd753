package com.jalviren.array.events;
import com.jalviren.array.entity.AxiomEntity;
import com.jalviren.array.entity.ConvexEntity;
import com.jalviren.array.entity.FrequencyEntity;
import com.jalviren.array.entity.LilIntegryEntity;
import com.jalviren.array.entity.ObsoleteEntity;
import com.jalviren.array.entity.ObsoletePlayerEntity;
import com.jalviren.array.entity.TenebrisEntity;
import com.jalviren.array.entity.ThrenEntity;
import com.jalviren.array.entity.TransmitEntity;
import com.jalviren.array.world.AlgorithmDimension;
import com.jalviren.array.world.ObsoleteDimension;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class ModEvents {

    private static final net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> ALGORITHM              = AlgorithmDimension.ALGORITHM_DIM;

    // Mineshaft Convex spawn cap — max alive at the same time across all dimensions
    private static final int CONVEX_SPAWN_CAP = 20;

    // Per-player timer in ticks before Axiom can spawn near them in Algorithm
    private static final int AXIOM_PLAYER_TIMER_TICKS = 3000;

    // Cooldown in ticks after an Axiom spawn attempt before the player's timer restarts
    private static final int AXIOM_POST_SPAWN_COOLDOWN = 20 * 60 * 10;


    /**
     * Keyed by entity UUID. The value is the overworld game time at registration, and
     * pruneStaleMap drops entries whose entity is gone.
     */
    private static final Map<UUID, Long> convexSpawnTimes = new java.util.HashMap<>();
    private static final Map<UUID, Long> fakeMobSpawnTimes = new java.util.HashMap<>();

    /**
     * Static flags live only in memory and start false on every server start. Only the beaten
     * state is saved, through ObsoleteBeatenSavedData.
     */
    private static boolean axiomAdvancementEarned = false;

    // Per-player timer before Axiom can spawn near them in Algorithm
    private static final java.util.Map<UUID, Integer> algorithmPlayerTimer = new java.util.HashMap<>();

    // Cooldown after Axiom spawns before this player can spawn Axiom again
    private static final java.util.Map<UUID, Integer> axiomPostSpawnCooldown = new java.util.HashMap<>();


    /**
     * Finds a valid iris spawn position — grass block floor, air above, open sky.
     * Tries 15 random positions between 35-55 blocks from the player.
     * Returns null if no valid position found.
     */
    @Nullable
    private static BlockPos findIrisSpawnPos(ServerLevel level, ServerPlayer player) {
        // Gives up after 15 random tries, and the caller skips the spawn on null.
        for (int attempt = 0; attempt < 15; attempt++) {
            double angle = level.getRandom().nextDouble() * Math.PI * 2;
            double dist  = 35 + level.getRandom().nextDouble() * 20;
            int    x     = (int)(player.getX() + Math.cos(angle) * dist);
            int    z     = (int)(player.getZ() + Math.sin(angle) * dist);

            // Skip if too close horizontally
            double dx = x - player.getX(), dz = z - player.getZ();
            // The int cast truncates toward zero and can pull the point inside 35 blocks. For
            // example, a player at x=0.9 with an offset of 35.0 gives x=35 and dx=34.1. This
            // rechecks the true distance.
            if (dx * dx + dz * dz < 35 * 35) continue;

            // Get surface height using motion blocking (ignores leaves)
            int y = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            // The heightmap gives the first free y above the surface. The bounds keep floor (y-1)
            // and spawn (y) within 0..318.
            if (y <= 0 || y >= 319) continue;

            // The floor is the block under the first free y, so the spawn stands on it.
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

    /**
     * Holds the same key as ALGORITHM. The daytime methods use this one and the Axiom tick uses
     * the other.
     */
    private static final ResourceKey<Level> ALGORITHM_DIM = AlgorithmDimension.ALGORITHM_DIM;
    private static boolean obsoletePlayerActive = false;

    private static boolean obsoleteActive = false;

    private static boolean tenebrisObsoleteAlive = false;

    private static boolean frequencyObsoleteAlive = false;

    /**
     * Cached scan box for global entity scans; buildScanBox is used while it is null.
     */
    private static AABB cachedScanBox      = null;

    /** Records that Obsolete has been beaten. */
    public static void markObsoleteBeaten(net.minecraft.server.MinecraftServer server) {
        com.jalviren.array.world.ObsoleteBeatenSavedData.markBeaten(server);
    }

    private static void tickObsoletePlayerSpawn(net.minecraft.server.MinecraftServer server) {
        // The cheap in-memory flags are tested before the saved-data lookup and the entity scans.
        if (obsoletePlayerActive) return;
        if (obsoleteActive) return;
        if (com.jalviren.array.world.ObsoleteBeatenSavedData.hasBeenBeaten(server)) return;

        ServerLevel obsolete = server.getLevel(ObsoleteDimension.OBSOLETE_DIM);
        if (obsolete == null) return;
        if (obsolete.players().isEmpty()) return;

        // Only entities within ±10000 x/z and y 0..384 are counted, so one outside this box does
        // not block a spawn.
        AABB scanArea = new AABB(-10000, 0, -10000, 10000, 384, 10000);

        boolean obsoleteExists = !obsolete.getEntitiesOfClass(ObsoleteEntity.class, scanArea,
            e -> e.isAlive() && !e.isRemoved()).isEmpty();
        if (obsoleteExists) return;

        boolean playerExists = !obsolete.getEntitiesOfClass(ObsoletePlayerEntity.class, scanArea,
            e -> e.isAlive() && !e.isRemoved()).isEmpty();
        if (playerExists) return;

        List<ServerPlayer> eligible = getEligible(obsolete);
        if (eligible.isEmpty()) return;

        ServerPlayer target = eligible.get(obsolete.getRandom().nextInt(eligible.size()));
        // Spawns 60 to 100 blocks from the target, farther than the other Obsolete spawns.
        net.minecraft.core.BlockPos pos = findObsoleteSpawnPos(obsolete, target, 60, 100);
        if (pos == null) return;

        ObsoletePlayerEntity player = (ObsoletePlayerEntity)
            com.jalviren.array.entity.ModEntities.OBSOLETE_PLAYER.get().create(obsolete);
        if (player == null) return;

        // The +0.5 centres the entity on the block, and the yaw is random.
        player.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5,
            obsolete.getRandom().nextFloat() * 360f, 0);
        // Persistent so natural despawning does not remove it.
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
        // At most 10 live Lil Integry. The count is taken before the chance roll.
        if (count >= 10) return;

        // Passes with probability 1 in adjustChance(8). nextInt throws IllegalArgumentException
        // unless the bound is at least 1.
        if (obsolete.getRandom().nextInt(adjustChance(8)) != 0) return;

        List<ServerPlayer> eligible = getEligible(obsolete);
        if (eligible.isEmpty()) return;

        ServerPlayer target = eligible.get(obsolete.getRandom().nextInt(eligible.size()));
        net.minecraft.core.BlockPos pos = findObsoleteSpawnPos(obsolete, target, 20, 35);
        if (pos == null) return;

        LilIntegryEntity lil = (LilIntegryEntity)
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
        // At most 4 live Transmit at once.
        if (count >= 4) return;

        if (obsolete.getRandom().nextInt(adjustChance(6)) != 0) return;

        List<ServerPlayer> eligible = getEligible(obsolete);
        if (eligible.isEmpty()) return;

        ServerPlayer target = eligible.get(obsolete.getRandom().nextInt(eligible.size()));
        net.minecraft.core.BlockPos pos = findObsoleteSpawnPos(obsolete, target, 30, 60);
        if (pos == null) return;

        TransmitEntity transmit = (TransmitEntity)
            com.jalviren.array.entity.ModEntities.TRANSMIT.get().create(obsolete);
        if (transmit == null) return;

        transmit.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5,
            obsolete.getRandom().nextFloat() * 360f, 0);
        transmit.setPersistenceRequired();
        obsolete.addFreshEntity(transmit);
        System.out.println("[BrokenArray] Spawned Transmit in Obsolete at "
            + pos.getX() + ", " + pos.getY() + ", " + pos.getZ());
    }

    /**
     * While the flag is set, this only checks whether a Tenebris still lives and clears the flag
     * if none does. No spawn is tried in the same call that clears it, and this check runs even
     * with no players present.
     */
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
        // Only one Tenebris at a time. The scan also covers entities that existed before the flag
        // was set.
        if (count >= 1) return;

        if (obsolete.getRandom().nextInt(adjustChance(13)) != 0) return;

        List<ServerPlayer> eligible = getEligible(obsolete);
        if (eligible.isEmpty()) return;

        ServerPlayer target = eligible.get(obsolete.getRandom().nextInt(eligible.size()));
        // If the chosen target is refused, the whole attempt ends rather than trying another
        // eligible player.
        if (!canSpawnNearPlayer(target)) return;

        net.minecraft.core.BlockPos pos = findObsoleteSpawnPos(obsolete, target, 40, 80);
        if (pos == null) return;

        TenebrisEntity tenebris = (TenebrisEntity)
            com.jalviren.array.entity.ModEntities.TENEBRIS.get().create(obsolete);
        if (tenebris == null) return;

        tenebris.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5,
            obsolete.getRandom().nextFloat() * 360f, 0);
        tenebris.setPersistenceRequired();
        obsolete.addFreshEntity(tenebris);
        // Recorded only after the entity has been added, so failed attempts leave the player's
        // record unchanged.
        markSpawnNearPlayer(target);
        System.out.println("[BrokenArray] Spawned Tenebris in Obsolete at "
            + pos.getX() + ", " + pos.getY() + ", " + pos.getZ());
        // Setting the flag sends later calls down the fast path until the Tenebris is gone.
        tenebrisObsoleteAlive = true;
    }

    private static void tickThrenObsolete(net.minecraft.server.MinecraftServer server) {
        ServerLevel obsolete = server.getLevel(ObsoleteDimension.OBSOLETE_DIM);
        if (obsolete == null) return;
        if (obsolete.players().isEmpty()) return;

        AABB box = new AABB(-10000, 0, -10000, 10000, 384, 10000);
        long count = obsolete.getEntitiesOfClass(ThrenEntity.class, box,
            e -> e.isAlive() && !e.isRemoved()).size();
        if (count >= 1) return;

        if (obsolete.getRandom().nextInt(adjustChance(2)) != 0) return;

        List<ServerPlayer> eligible = getEligible(obsolete);
        if (eligible.isEmpty()) return;

        ServerPlayer target = eligible.get(obsolete.getRandom().nextInt(eligible.size()));
        if (!canSpawnNearPlayer(target)) return;

        net.minecraft.core.BlockPos pos = findObsoleteSpawnPos(obsolete, target, 50, 80);
        if (pos == null) return;

        ThrenEntity thren = (ThrenEntity)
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

        // Unlike Tenebris, there is no count scan before the roll. Only frequencyObsoleteAlive
        // prevents a second Frequency.
        if (obsolete.getRandom().nextInt(adjustChance(175)) != 0) return;

        List<ServerPlayer> eligible = getEligible(obsolete);
        if (eligible.isEmpty()) return;

        ServerPlayer target = eligible.get(obsolete.getRandom().nextInt(eligible.size()));
        if (!canSpawnNearPlayer(target)) return;

        net.minecraft.core.BlockPos pos = findObsoleteSpawnPos(obsolete, target, 25, 35);
        if (pos == null) return;

        FrequencyEntity freq = (FrequencyEntity)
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
            // Uniform in [minDist, maxDist). For example, with 20 and 35, dist falls between 20
            // and 35.
            double dist  = minDist + level.getRandom().nextDouble() * (maxDist - minDist);
            int    x     = (int)(player.getX() + Math.cos(angle) * dist);
            int    z     = (int)(player.getZ() + Math.sin(angle) * dist);
            double dx    = x - player.getX(), dz = z - player.getZ();
            // Same truncation recheck as the iris search, against minDist.
            if (dx * dx + dz * dz < minDist * minDist) continue;
            // The height is fixed at 51. Only this block and the one above must be air, and the
            // block below is not checked.
            net.minecraft.core.BlockPos pos = new net.minecraft.core.BlockPos(x, 51, z);
            if (level.getBlockState(pos).isAir() && level.getBlockState(pos.above()).isAir())
                return pos;
        }
        return null;
    }

    private static boolean isFakeMobEntity(net.minecraft.world.entity.Entity e) {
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
        // Falls back to 0 when the overworld is absent, so times registered then read as game time
        // 0.
        return ow != null ? ow.getGameTime() : 0L;
    }

    public static void registerConvexMineshaftSpawn(UUID convexUUID, net.minecraft.server.MinecraftServer server) {
        convexSpawnTimes.put(convexUUID, getServerGameTime(server));
    }

    public static boolean canSpawnConvexMineshaft(net.minecraft.server.MinecraftServer server) {
        // Builds a fresh box on every call while nothing is cached.
        AABB box = cachedScanBox != null ? cachedScanBox : buildScanBox(server);
        long count = 0;
        for (ServerLevel sl : server.getAllLevels()) {
            count += sl.getEntitiesOfClass(ConvexEntity.class, box,
                e -> e.isAlive() && !e.isRemoved()
                    && e.getType() == com.jalviren.array.entity.ModEntities.CONVEX_MINESHAFT_STALK.get()
            ).size();
        }
        // Counts only ConvexEntity of the mineshaft-stalk type across all levels. Spawning is
        // allowed while fewer than 20 are alive.
        return count < CONVEX_SPAWN_CAP;
    }

    private static <T extends net.minecraft.world.entity.Entity> boolean entityExistsGlobally(
            net.minecraft.server.MinecraftServer server,
            Class<T> cls) {
        AABB box = cachedScanBox != null ? cachedScanBox : buildScanBox(server);
        for (ServerLevel sl : server.getAllLevels()) {
            // Returns on the first level holding a live match.
            if (!sl.getEntitiesOfClass(cls, box, e -> e.isAlive() && !e.isRemoved()).isEmpty()) return true;
        }
        return false;
    }

    private static void tickAlgorithmDaytime(net.minecraft.server.MinecraftServer server) {
        for (ServerLevel level : server.getAllLevels()) {
            if (!level.dimension().equals(ALGORITHM_DIM)) continue;
            if (level.players().isEmpty()) continue;
            // 6000 is noon in the day cycle. The time is pinned only while players are present.
            level.setDayTime(6000); // noon
        }
    }

    private static void enforceAlgorithmDaytime(ServerLevel level) {
        // Accepts null and other dimensions, leaving them untouched.
        if (level == null || !level.dimension().equals(ALGORITHM_DIM)) return;
        level.setDayTime(6000); // noon
    }

    private static void tickAlgorithmAxiom(net.minecraft.server.MinecraftServer server) {
        for (ServerLevel level : server.getAllLevels()) {
            if (!level.dimension().equals(ALGORITHM)) continue;
            if (level.players().isEmpty()) continue;

            // Iterates a snapshot of the player list, so changes to the level's players during the
            // loop cannot disturb iteration.
            for (ServerPlayer player : List.copyOf(level.players())) {
                if (player.isCreative() || player.isSpectator()) continue;

                UUID uid = player.getUUID();

                // Post-spawn cooldown — skip timer until it expires
                if (axiomPostSpawnCooldown.containsKey(uid)) {
                    // Each call counts down 20 ticks, so this assumes one call every 20 ticks. The
                    // 12000-tick cooldown (20 * 60 * 10) lasts 600 calls, ten minutes at 20 ticks
                    // per second.
                    int cd = axiomPostSpawnCooldown.get(uid) - 20;
                    if (cd <= 0) {
                        axiomPostSpawnCooldown.remove(uid);
                        algorithmPlayerTimer.put(uid, 0); // reset timer
                    } else {
                        axiomPostSpawnCooldown.put(uid, cd);
                    }
                    // The spawn timer does not advance during the cooldown. When the cooldown
                    // ends, the timer restarts at 0, not where it left off.
                    continue;
                }

                // Tick the timer for this player
                int timeInDim = algorithmPlayerTimer.getOrDefault(uid, 0) + 20;
                algorithmPlayerTimer.put(uid, timeInDim);

                if (timeInDim < AXIOM_PLAYER_TIMER_TICKS) continue;

                // Timer expired — reset and try to spawn
                algorithmPlayerTimer.put(uid, 0);

                // Advancement gate
                if (axiomAdvancementEarned) continue;

                // Don't spawn if an Axiom already exists in this area of the dimension
                boolean axiomExists = !level.getEntitiesOfClass(AxiomEntity.class,
                    new net.minecraft.world.phys.AABB(-1000, -64, -1000, 1000, 320, 1000),
                    e -> e.isAlive() && !e.isRemoved()).isEmpty();
                // Any live Axiom within ±1000 x/z, y -64 to 320, blocks the spawn for every player
                // in the level. The cooldown is still applied, so the scan runs at most once per
                // cooldown period per player.
                if (axiomExists) {
                    // Still set cooldown so we don't spam-check every tick
                    axiomPostSpawnCooldown.put(uid, AXIOM_POST_SPAWN_COOLDOWN);
                    continue;
                }

                spawnAxiomAroundPlayerAlgorithm(level, player);
                // The cooldown is set after the spawn call whatever that call produced.
                axiomPostSpawnCooldown.put(uid, AXIOM_POST_SPAWN_COOLDOWN);
            }
        }
    }

}
