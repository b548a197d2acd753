package com.jalviren.array.events;

import com.jalviren.array.Config;
import com.jalviren.array.entity.ConvexEntity;
import com.jalviren.array.entity.InvalidBaseEntity;
import com.jalviren.array.entity.InvalidChaseEntity;
import com.jalviren.array.entity.InvalidHereIAmEntity;
import com.jalviren.array.entity.InvalidScareEntity;
import com.jalviren.array.entity.IrisEntity;
import com.jalviren.array.entity.ModEntities;
import com.jalviren.array.entity.NearbyEntity;
import com.jalviren.array.entity.PackEntity;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

// Spawn, despawn and cleanup logic for the mod's entities.
public class ModEvents {

    /**
     * Static flag shared by all worlds in this server process and not saved. It resets to false on
     * restart.
     */
    private static boolean irisAlive = false;

    /**
     * Entity UUID to the game tick at which that Iris was spawned. Read by tickIrisDespawn.
     */
    private static final Map<UUID, Long> irisSpawnTimes = new java.util.HashMap<>();

    /**
     * Built by buildScanBox. Stays null until it is first assigned, so some readers fall back to
     * building a box themselves.
     */
    private static AABB cachedScanBox = null;

    private static final Map<UUID, Long> convexSpawnTimes = new java.util.HashMap<>();

    private static final Map<UUID, Long> fakeMobSpawnTimes = new java.util.HashMap<>();

    private static final Map<UUID, Long> galgalimSpawnTimes = new java.util.HashMap<>();

    private static final Map<UUID, Long> lastSpawnNearPlayer = new java.util.HashMap<>();

    /**
     * Player UUID to the ticks left before the death lock is released and the player may be
     * kicked.
     */
    private static final Map<UUID, Integer> PENDING_KICKS = new java.util.HashMap<>();

    // =========================================================
    // SHARED HELPERS
    // =========================================================

    private static void tickPendingKicks(MinecraftServer server) {
        if (PENDING_KICKS.isEmpty()) return;
        // Each pending kick loses one tick before the check, so an entry stored with 1 fires on
        // the next call and one stored with 0 or less fires at once.
        PENDING_KICKS.replaceAll((uuid, ticks) -> ticks - 1);
        PENDING_KICKS.entrySet().removeIf(entry -> {
            if (entry.getValue() <= 0) {
                ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
                if (player != null) {
                    // The death lock is released before any disconnect, so a player with kicking
                    // turned off in Config is still unlocked.
                    com.jalviren.array.network.ModNetwork.sendDeathLockPacket(player, false);
                    if (Config.ENABLE_KICKING.get()) {
                        player.connection.disconnect(
                                Component.literal("§f§lERROR.PLAYER.NOT_FOUND"));
                    }
                }
                // The entry is dropped even when the player is offline, so a kick is never retried
                // after they rejoin.
                return true;
            }
            return false;
        });
    }

    private static AABB buildScanBox(MinecraftServer server) {
        // Starts at the widest opposite extremes so the first player sets both bounds.
        double minX = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        boolean any = false;
        ServerLevel overworld = server.overworld();
        if (overworld != null) {
            for (ServerPlayer p : overworld.players()) {
                minX = Math.min(minX, p.getX() - 128);
                minZ = Math.min(minZ, p.getZ() - 128);
                maxX = Math.max(maxX, p.getX() + 128);
                maxZ = Math.max(maxZ, p.getZ() + 128);
                any = true;
            }
        }
        // Pads every overworld player by 128 blocks and covers the full height from -64 to 320.
        // Players at x=0 and x=500 give x from -128 to 628. With no players it falls back to a
        // 2-by-2 column at the origin.
        return any
                ? new AABB(minX, -64, minZ, maxX, 320, maxZ)
                : new AABB(-1, -64, -1, 1, 320, 1);
    }

    private static AABB playerScanBox(ServerPlayer player) {
        return new AABB(
                player.getX() - 96, -64, player.getZ() - 96,
                player.getX() + 96, 320, player.getZ() + 96);
    }

    private static void tickEntityCleanup(MinecraftServer server) {
        AABB scanBox = cachedScanBox;
        long now = getServerGameTime(server);

        for (ServerLevel level : server.getAllLevels()) {

            List<ConvexEntity> convexHere = level.getEntitiesOfClass(
                    ConvexEntity.class, scanBox,
                    e -> e.isAlive() && !e.isRemoved()
                            && e.getType() == ModEntities.CONVEX_MINESHAFT_STALK.get());

            for (ConvexEntity convex : convexHere) {
                UUID uid = convex.getUUID();
                // Age counts from the first cleanup pass that sees this entity, not from its
                // actual spawn. 12000 ticks is 10 minutes at 20 ticks per second.
                convexSpawnTimes.putIfAbsent(uid, now);
                if (now - convexSpawnTimes.get(uid) >= 12000L) {
                    convex.discard();
                    convexSpawnTimes.remove(uid);
                }
            }

            List<PackEntity> packAll = level.getEntitiesOfClass(
                    PackEntity.class, scanBox,
                    e -> e.isAlive() && !e.isRemoved() && !e.isClone());

            // Keeps the first 20 non-clone pack entities in the returned list order and discards
            // the rest. The cap applies per level, not across all levels.
            for (int i = 20; i < packAll.size(); i++) {
                packAll.get(i).discard();
            }
        }

        tickFakeMobDespawn(server, now);

        if (convexSpawnTimes.size() > 20)  pruneStaleMap(server, convexSpawnTimes);
        if (fakeMobSpawnTimes.size() > 50) pruneStaleMap(server, fakeMobSpawnTimes);
        if (galgalimSpawnTimes.size() > 5) pruneStaleMap(server, galgalimSpawnTimes);

        // Entries older than 19200 ticks (16 minutes) are pruned, but only once the map holds more
        // than 50 entries.
        if (lastSpawnNearPlayer.size() > 50) {
            lastSpawnNearPlayer.entrySet().removeIf(e ->
                    now - e.getValue() > 19200L);
        }

        enforceConvexCap(server);
    }

    private static void enforceConvexCap(MinecraftServer server) {
        List<ConvexEntity> all = new java.util.ArrayList<>();
        for (ServerLevel sl : server.getAllLevels()) {
            all.addAll(sl.getEntitiesOfClass(
                    ConvexEntity.class, cachedScanBox,
                    e -> e.isAlive() && !e.isRemoved()
                            && e.getType() == ModEntities.CONVEX_MINESHAFT_STALK.get()));
        }
        // Unlike the Convex age check, this cap counts across every level, so at most 20 remain in
        // total within the scan box.
        for (int i = 20; i < all.size(); i++) {
            all.get(i).discard();
            // The UUID can still be read after discard, so the timing entry is cleared for the
            // same entity.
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
            Entity found = null;
            for (ServerLevel sl : server.getAllLevels()) {
                Entity e = sl.getEntity(uid);
                if (e != null) { found = e; break; }
            }
            // The timer depends on the entity found now, so an entry whose entity is not loaded
            // uses the 3600-tick (3 minute) limit. AtlasFakePlayerEntity gets 4800 ticks (4
            // minutes).
            long despawnTicks = (found instanceof com.jalviren.array.entity.passive.AtlasFakePlayerEntity)
                    ? 4800L : 3600L;
            if (now - spawnedAt >= despawnTicks) {
                // AtlasFakePlayerEntity is never discarded here, and neither is anything failing
                // isFakeMobEntity. Only their timing entries expire.
                if (found != null && !found.isRemoved()
                        && !(found instanceof com.jalviren.array.entity.passive.AtlasFakePlayerEntity)
                        && isFakeMobEntity(found)) {
                    found.discard();
                }
                // The entry is removed after expiry whether or not an entity was found or
                // discarded, so each UUID is handled at most once.
                iter.remove();
            }
        }
    }

    // =========================================================
    // RANDOM NEARBY
    // =========================================================

    private static void tickNearby(MinecraftServer server) {
        for (ServerLevel level : server.getAllLevels()) {
            // Nearby only spawns in the overworld, at night, while players are present there.
            if (!level.dimension().equals(Level.OVERWORLD)) continue;
            if (level.isDay()) continue;
            if (level.players().isEmpty()) continue;

            AABB box = cachedScanBox != null ? cachedScanBox : buildScanBox(server);
            long count = level.getEntitiesOfClass(NearbyEntity.class, box,
                    e -> e.isAlive() && !e.isRemoved()).size();
            // At most 5 Nearby entities may exist inside the box before another may spawn. The
            // count is checked before the random roll.
            if (count >= 5L) continue;

            if (level.getRandom().nextInt(adjustChance(14)) != 0) continue;

            List<ServerPlayer> eligible = getEligible(level);
            if (eligible.isEmpty()) continue;

            ServerPlayer target = eligible.get(
                    level.getRandom().nextInt(eligible.size()));
            if (!canSpawnNearPlayer(target)) continue;

            // Spawn ring of 45 to 60 blocks around the chosen player.
            BlockPos pos = findSurfacePos(level, target.blockPosition(),
                    45.0, 60.0, true);
            if (pos == null) continue;

            NearbyEntity nearby = ModEntities.NEARBY.get().create(level);
            if (nearby == null) continue;

            nearby.moveTo(
                    pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5,
                    level.getRandom().nextFloat() * 360.0F, 0.0F);
            // Persistence stops vanilla distance despawning. Removal is left to this mod's own
            // logic.
            nearby.setPersistenceRequired();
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
        for (ServerLevel level : server.getAllLevels()) {
            if (!level.dimension().equals(Level.OVERWORLD)) continue;
            if (level.players().isEmpty()) continue;

            List<ServerPlayer> eligible = getEligible(level);
            if (eligible.isEmpty()) continue;

            // --- InvalidScare (at the player's position) ---
            if (countInvalidGlobally(server, InvalidScareEntity.class) < 1L) {
                if (level.getRandom().nextInt(adjustChance(160)) == 0) {
                    ServerPlayer target = eligible.get(
                            level.getRandom().nextInt(eligible.size()));
                    // Both the player and the spawn point must be outdoors at the surface.
                    if (canSpawnNearPlayer(target) && isPlayerAtSurface(target)) {
                        BlockPos spawnPos = target.blockPosition();
                        Entity scare = ModEntities.INVALID_SCARE.get().create(level);
                        if (scare != null) {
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
            if (countInvalidGlobally(server, InvalidBaseEntity.class) < 1L) {
                if (level.getRandom().nextInt(adjustChance(150)) == 0) {
                    ServerPlayer target = eligible.get(
                            level.getRandom().nextInt(eligible.size()));
                    if (canSpawnNearPlayer(target) && isPlayerAtSurface(target)) {
                        BlockPos pos = findInvalidBaseSurfacePos(level, target);
                        if (pos != null) {
                            spawnInvalid(level, ModEntities.INVALID_BASE.get(), pos);
                            playCaveSoundForPlayer(level, target);
                            markSpawnNearPlayer(target);
                            System.out.println("[BrokenArray] Spawned InvalidBase at "
                                    + pos.getX() + ", " + pos.getY() + ", " + pos.getZ());
                        }
                    }
                }
            }

            // --- InvalidScare (5–20 blocks from player) ---
            if (countInvalidGlobally(server, InvalidScareEntity.class) < 1L) {
                if (level.getRandom().nextInt(adjustChance(160)) == 0) {
                    ServerPlayer target = eligible.get(
                            level.getRandom().nextInt(eligible.size()));
                    if (canSpawnNearPlayer(target) && isPlayerAtSurface(target)) {
                        BlockPos pos = findSurfacePos(level,
                                target.blockPosition(), 5.0, 20.0, true);
                        // The found position must also pass isAtSurface, so spawns under cover are
                        // rejected.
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
            if (countInvalidGlobally(server, InvalidChaseEntity.class) < 1L) {
                if (level.getRandom().nextInt(adjustChance(320)) == 0) {
                    ServerPlayer target = eligible.get(
                            level.getRandom().nextInt(eligible.size()));
                    if (canSpawnNearPlayer(target) && isPlayerAtSurface(target)) {
                        BlockPos pos = findSurfacePos(level,
                                target.blockPosition(), 48.0, 55.0, true);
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
            if (countInvalidGlobally(server, InvalidHereIAmEntity.class) < 1L) {
                if (level.getRandom().nextInt(adjustChance(320)) == 0) {
                    ServerPlayer target = eligible.get(
                            level.getRandom().nextInt(eligible.size()));
                    if (canSpawnNearPlayer(target) && isPlayerAtSurface(target)) {
                        BlockPos pos = findSurfacePos(level,
                                target.blockPosition(), 4.0, 10.0, true);
                        if (pos != null && isAtSurface(level, pos)) {
                            spawnInvalid(level, ModEntities.INVALID_HEREIAM.get(), pos);
                            markSpawnNearPlayer(target);
                            System.out.println("[BrokenArray] Spawned InvalidHereIAm at "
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
        if (!level.dimension().equals(Level.OVERWORLD)) return false;
        // Positions below y=0 never count as surface, even where the terrain reaches lower.
        if (pos.getY() < 0) return false;
        int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                pos.getX(), pos.getZ());
        // Allows up to one block below the heightmap top, and leaves are ignored. With a surface
        // of 70, y=69 passes and y=68 fails.
        if (pos.getY() < surfaceY - 1) return false;
        return level.canSeeSky(pos);
    }

    private static boolean isPlayerAtSurface(ServerPlayer player) {
        if (player.level() instanceof ServerLevel sl)
            return isAtSurface(sl, player.blockPosition());
        return false;
    }

    // =========================================================
    // INVALID SPAWN HELPERS
    // =========================================================

    private static <T extends Entity> long countInvalidGlobally(
            MinecraftServer server, Class<T> cls) {
        // Falls back to a fresh box when none is cached. The box uses overworld player coordinates
        // but is applied to every level.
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
        if (entity == null) return;
        entity.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5,
                level.getRandom().nextFloat() * 360.0f, 0.0f);
        if (entity instanceof Mob mob) mob.setPersistenceRequired();
        level.addFreshEntity(entity);
    }

    @Nullable
    private static BlockPos findInvalidWatchingPos(ServerLevel level, ServerPlayer player) {
        for (int attempt = 0; attempt < 12; attempt++) {
            double angle = level.getRandom().nextDouble() * Math.PI * 2;
            double hDist  = 48.0 + level.getRandom().nextDouble() * 7.0;
            // The int cast truncates toward zero and can pull the point inside 48 blocks. The
            // check below rejects those points.
            int x = (int)(player.getX() + Math.cos(angle) * hDist);
            int z = (int)(player.getZ() + Math.sin(angle) * hDist);
            double dx = x - player.getX(); double dz = z - player.getZ();
            if (dx*dx + dz*dz < 48.0*48.0) continue;
            int surfaceY = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
            if (surfaceY <= 0 || surfaceY >= 310) continue;
            // Floats 40 to 59 blocks above the surface. A surface of 100 gives y from 140 to 159,
            // and both that block and the one under it must be air.
            double heightAbove = 40.0 + level.getRandom().nextDouble() * 20.0;
            int y = surfaceY + (int) heightAbove;
            if (y >= 320) continue;
            BlockPos pos = new BlockPos(x, y, z);
            if (!level.getBlockState(pos).isAir()) continue;
            if (!level.getBlockState(pos.below()).isAir()) continue;
            return pos;
        }
        // Returns null after 12 failed attempts, and callers must skip the spawn.
        return null;
    }

    @Nullable
    private static BlockPos findInvalidBaseSurfacePos(ServerLevel level, ServerPlayer player) {
        for (int attempt = 0; attempt < 12; attempt++) {
            double angle = level.getRandom().nextDouble() * Math.PI * 2;
            // Ring of 10 to 80 blocks. Points truncated inside 10 blocks are retried.
            double dist  = 10.0 + level.getRandom().nextDouble() * 70.0;
            int x = (int)(player.getX() + Math.cos(angle) * dist);
            int z = (int)(player.getZ() + Math.sin(angle) * dist);
            double dx = x - player.getX(); double dz = z - player.getZ();
            if (dx*dx + dz*dz < 10.0*10.0) continue;
            // WORLD_SURFACE gives the first free block above the top solid one, so pos.below() is
            // the ground checked next.
            int y = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
            if (y <= 0 || y >= 319) continue;
            BlockPos pos = new BlockPos(x, y, z);
            net.minecraft.world.level.block.state.BlockState ground = level.getBlockState(pos.below());
            boolean validGround = ground.is(Blocks.GRASS_BLOCK) || ground.is(Blocks.STONE)
                    || ground.is(Blocks.COBBLESTONE) || ground.is(Blocks.MOSSY_COBBLESTONE)
                    || ground.is(Blocks.DIRT) || ground.is(Blocks.COARSE_DIRT)
                    || ground.is(Blocks.ROOTED_DIRT) || ground.is(Blocks.SAND) || ground.is(Blocks.RED_SAND);
            if (!validGround) continue;
            // The spawn block must be air, hold no fluid, and see the sky.
            if (!level.getBlockState(pos).isAir()) continue;
            if (!level.getFluidState(pos).isEmpty()) continue;
            if (!level.canSeeSky(pos)) continue;
            return pos;
        }
        return null;
    }


    private static void tickIris(MinecraftServer server) {
        // Iris spawning is gated. Either the saved flag is already set, or an online player holds
        // an AxiomFragmentItem in any inventory slot, which then sets the flag permanently.
        if (!AxiomBeatenSavedData.hasBeenBeaten(server)) {
            boolean anyoneBeaten = false;
            for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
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

        // irisAlive is only cleared once no Iris is found within the scan box. Until then this
        // method neither spawns nor rolls.
        if (irisAlive) {
            if (!entityExistsGlobally(server, IrisEntity.class)) irisAlive = false;
            return;
        }

        // The chance is computed once and shared by every level in this pass.
        int chance = adjustChance(25);
        for (ServerLevel level : server.getAllLevels()) {
            if (!level.dimension().equals(Level.OVERWORLD)) continue;
            if (level.players().isEmpty()) continue;
            AABB box = cachedScanBox != null ? cachedScanBox : buildScanBox(server);
            long count = level.getEntitiesOfClass(IrisEntity.class, box,
                    e -> e.isAlive() && !e.isRemoved()).size();
            if (count >= 1L) continue;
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
            irisSpawnTimes.put(iris.getUUID(), getServerGameTime(server));
            markSpawnNearPlayer(target);
            System.out.println("[BrokenArray] Spawned Iris at "
                    + pos.getX() + ", " + pos.getY() + ", " + pos.getZ());
            irisAlive = true;
            // At most one Iris is spawned per call, in the first level that passes every check.
            return;
        }
    }

    private static void tickIrisDespawn(MinecraftServer server, long now) {
        if (irisSpawnTimes.isEmpty()) return;
        Iterator<Map.Entry<UUID, Long>> iter = irisSpawnTimes.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<UUID, Long> entry = iter.next();
            UUID uid = entry.getKey();
            // 8400 ticks is 7 minutes at 20 ticks per second, which matches the log message.
            if (now - entry.getValue() < 8400L) continue;
            boolean found = false;
            for (ServerLevel sl : server.getAllLevels()) {
                Entity e = sl.getEntity(uid);
                if (e instanceof IrisEntity iris && iris.isAlive() && !iris.isRemoved()) {
                    iris.discard(); found = true; break;
                }
            }
            // The entry is dropped once expired even if no live Iris was found, so an Iris that
            // was not loaded at that moment is not discarded later by this method.
            iter.remove();
            if (found) System.out.println("[BrokenArray] Iris despawned after 7 minutes");
        }
    }
}
