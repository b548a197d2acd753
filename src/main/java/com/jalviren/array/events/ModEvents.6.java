package com.jalviren.array.events;
import com.jalviren.array.entity.AtlasStalkerEntity;
import com.jalviren.array.entity.AxiomEntity;
import com.jalviren.array.entity.ConvexEntity;
import com.jalviren.array.entity.GalgalimEntity;
import com.jalviren.array.entity.HazelMiningEntity;
import com.jalviren.array.entity.ModEntities;
import com.jalviren.array.entity.hostile.AtlasCreeperEntity;
import com.jalviren.array.entity.hostile.AtlasSkeletonEntity;
import com.jalviren.array.entity.hostile.AtlasZombieEntity;
import com.jalviren.array.entity.passive.AtlasCowEntity;
import com.jalviren.array.entity.passive.AtlasFakePlayerEntity;
import com.jalviren.array.entity.passive.AtlasHorseEntity;
import com.jalviren.array.entity.passive.AtlasPigEntity;
import com.jalviren.array.entity.passive.AtlasSheepEntity;
import com.jalviren.array.entity.passive.AtlasVillagerEntity;
import com.jalviren.array.sound.ModSounds;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

public class ModEvents {

    /**
     * Latch for the Galgalim. While true, tickGalgalim only rechecks existence and never spawns,
     * so a replacement can appear at the earliest one call after the last one is gone.
     */
    private static boolean galgalimAlive = false;
    /**
     * Latch for the End stalker. It works the same way as galgalimAlive, but the check is against
     * the fixed End box in endAtlasSitExistsInEnd.
     */
    private static boolean endAtlasSitAlive = false;

    // -------------------------------------------------------------------------
    // Game time stamp (server ticks)
    // -------------------------------------------------------------------------

    /** Tracks the spawn game time for each Galgalim. */
    private static final Map<UUID, Long> galgalimSpawnTimes = new HashMap<>();

    // -------------------------------------------------------------------------
    // AABB local cache
    // -------------------------------------------------------------------------

    private static AABB cachedScanBox = null;

    // Whether a living Atlas mob of each class currently exists in the overworld
    private static final Map<Class<?>, Boolean> atlasExistsCache = new HashMap<>();
    private static final Map<UUID, Boolean> villageCache = new HashMap<>();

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
            // The cap counts live miners in every level with the same box, so one miner anywhere
            // blocks spawns in both dimensions.
            long count = 0;
            for (ServerLevel sl : server.getAllLevels()) {
                count += sl.getEntitiesOfClass(HazelMiningEntity.class, box, e -> e.isAlive() && !e.isRemoved()).size();
            }
            if (count >= 1) continue;

            // The roll comes after the cap check, so no random value is drawn while a miner
            // exists.
            if (level.getRandom().nextInt(adjustChance(34)) != 0) continue;

            List<ServerPlayer> eligible = getEligible(level);
            if (eligible.isEmpty()) continue;

            ServerPlayer target = eligible.get(level.getRandom().nextInt(eligible.size()));

            int playerY = target.blockPosition().getY();
            // Overworld spawns need the player at Y -20 or lower. Nether spawns need Y 45 or
            // lower.
            if (isOverworld && playerY > -20) continue;
            if (isNether    && playerY >  45) continue;

            // Any player position open to the sky rules out a spawn.
            if (level.canSeeSky(target.blockPosition())) continue;

            BlockPos spawnPos = findMinerSpawnPos(level, target);
            if (spawnPos == null) continue;

            HazelMiningEntity miner = ModEntities.HAZEL_MINING.get().create(level);
            if (miner == null) continue;

            miner.moveTo(
                    spawnPos.getX() + 0.5, spawnPos.getY(),
                    spawnPos.getZ() + 0.5,
                    level.getRandom().nextFloat() * 360.0f, 0);
            // Persistence keeps the mob from despawning when players move away.
            miner.setPersistenceRequired();
            level.addFreshEntity(miner);
            miner.setupMimicry(level);
            System.out.println("[BrokenArray] Spawned HazelMining at " + spawnPos.getX() + ", " + spawnPos.getY() + ", " + spawnPos.getZ());
            // Returning stops the level loop, so each call spawns at most one miner.
            return;
        }
    }

    @Nullable
    private static BlockPos findMinerSpawnPos(ServerLevel level, ServerPlayer player) {
        BlockPos center = player.blockPosition();
        int targetY = center.getY();

        // There are 15 tries on a ring 28 to 32 blocks from the player, always at the player's Y
        // level.
        for (int attempt = 0; attempt < 15; attempt++) {
            double angle = level.getRandom().nextDouble() * Math.PI * 2;
            double dist  = 28.0 + level.getRandom().nextDouble() * 4.0;
            // The cast truncates toward zero, so negative coordinates round up. For example, -30.7
            // becomes -30, not -31.
            int x = (int)(center.getX() + Math.cos(angle) * dist);
            int z = (int)(center.getZ() + Math.sin(angle) * dist);
            BlockPos pos = new BlockPos(x, targetY, z);

            BlockState state = level.getBlockState(pos);
            // This returns the solid block's own position, not the air above it. It first tries
            // the player's Y, then scans from 2 below to 2 above.
            if (state.isSolid() && !state.isAir() && !state.liquid()) return pos;
            for (int dy = -2; dy <= 2; dy++) {
                BlockPos adjusted = pos.offset(0, dy, 0);
                BlockState adjState = level.getBlockState(adjusted);
                if (adjState.isSolid() && !adjState.isAir() && !adjState.liquid()) return adjusted;
            }
        }
        // Null means all 15 tries found no solid block. The caller then skips this level.
        return null;
    }

    // -------------------------------------------------------------------------
    // Static mobs: global cap 1 per type (uses cached AABB)
    // -------------------------------------------------------------------------

    private static void refreshAtlasCache(MinecraftServer server) {
        // Both maps are emptied first. Any class not written below then reads as absent, because
        // atlasEntityExistsGlobally defaults to false.
        atlasExistsCache.clear();
        villageCache.clear();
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
        // Once a class reads true it is never set back to false here, so the result is true if any
        // scanned level holds a live one. A fresh false is written only after refreshAtlasCache
        // has cleared the map.
        if (atlasExistsCache.getOrDefault(cls, false)) return;
        atlasExistsCache.put(cls, !level.getEntitiesOfClass(cls, box, e -> e.isAlive() && !e.isRemoved()).isEmpty());
    }

    /**
     * A class never cached counts as absent, so spawns are allowed before the first refresh.
     */
    private static boolean atlasEntityExistsGlobally(Class<?> cls) {
        return atlasExistsCache.getOrDefault(cls, false);
    }

    /**
     * At most one spawn happens per call, because every success returns. Types checked earlier get
     * the first roll, so reordering the blocks shifts the odds of later types.
     */
    private static void trySpawnNearPlayer(ServerLevel level, ServerPlayer player) {
        boolean isNight = !level.isDay();
        boolean hardmode = isHardmode();

        // Static spawns are attempted before the per-player spawn cooldown check
        trySpawnStaticNearPlayer(level, player);

        // Static spawns above ignore this cooldown. Everything below it is gated by it.
        if (!canSpawnNearPlayer(player)) return;

        int convexChance = adjustChance(34);
        // The Convex roll applies only below Y 40 and only when canSpawnConvexMineshaft allows it.
        // A failed placement falls through to the normal spawns.
        if (player.getBlockY() < 40 && canSpawnConvexMineshaft(level.getServer())) {
            if (level.getRandom().nextInt(convexChance) == 0) {
                ConvexEntity convex = spawnConvexMineshaftStalkNearPlayer(level, player);
                if (convex != null) {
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
                boolean cave = isPlayerInCave(player);
                // Hardmode odds are 1 in 270 on the surface and 1 in 480 in caves, against 90 and
                // 160 in normal mode. That is before adjustChance.
                int hostileSurfaceChance = adjustChance(270);
                int hostileCaveChance = adjustChance(480);

                if (level.getRandom().nextInt(cave ? hostileCaveChance : hostileSurfaceChance) == 0) {
                    if (spawnAtlasEntityAroundPlayer(level, player,
                            ModEntities.ATLAS_CREEPER.get(), 50, cave)) {
                        playCaveSoundForPlayer(level, player);
                        // The cache is set at once so that other players handled before the next
                        // refresh see the cap. Without it, two players could each spawn a creeper.
                        atlasExistsCache.put(AtlasCreeperEntity.class, true);
                        markSpawnNearPlayer(player);
                        return;
                    }
                }
            }
        } else {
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

            // Passive mobs are not limited to night, unlike the hostile ones above.
            int passiveChance = adjustChance(90);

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
                // Near a village the villager roll is 1 in 35, otherwise 1 in 135, before
                // adjustChance.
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

            // The cluster has no global cap. The cooldown is marked whatever the cluster call did.
            int clusterChance = adjustChance(220);
            if (level.getRandom().nextInt(clusterChance) == 0) {
                spawnFakeMobCluster(level, player);
                markSpawnNearPlayer(player);
            }
        }
    }

    // -------------------------------------------------------------------------
    // Spawn dimension
    // -------------------------------------------------------------------------

    private static void spawnAxiomAroundPlayerAlgorithm(ServerLevel level, ServerPlayer player) {
        BlockPos spawnPos = findAlgorithmDimSpawnPos(level, player, 50, 100);
        if (spawnPos == null) return;

        AxiomEntity entity = ModEntities.AXIOM.get().create(level);
        if (entity == null) return;

        entity.moveTo(spawnPos.getX() + 0.5, spawnPos.getY(), spawnPos.getZ() + 0.5, 0, 0);
        entity.setPersistenceRequired();
        level.addFreshEntity(entity);
        System.out.println("[BrokenArray] Spawned Axiom at " + spawnPos.getX() + ", " + spawnPos.getY() + ", " + spawnPos.getZ());

        // The hum plays at each player's own position, and every player in the level gets the
        // message.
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

        // A stalker already in the End is adopted by setting the latch, with no new spawn.
        if (endAtlasSitExistsInEnd(server)) {
            endAtlasSitAlive = true;
            return;
        }

        // This 1 in 600 roll does not pass through adjustChance.
        if (endLevel.getRandom().nextInt(600) != 0) return;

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
        stalker.setupContext(AtlasStalkerEntity.StalkerContext.BED_SPAWN);
        endLevel.addFreshEntity(stalker);
        markSpawnNearPlayer(target);
        System.out.println("[BrokenArray] Spawned End Atlas Sit at " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ());
        endAtlasSitAlive = true;
    }

    private static boolean endAtlasSitExistsInEnd(MinecraftServer server) {
        ServerLevel endLevel = server.getLevel(Level.END);
        if (endLevel == null) return false;
        // The box is fixed at X/Z ±10000 and Y -64 to 320. A stalker outside it is not seen, so
        // the latch clears.
        AABB scanBox = new AABB(-10000, -64, -10000, 10000, 320, 10000);
        return !endLevel.getEntitiesOfClass(AtlasStalkerEntity.class, scanBox,
                e -> e.isAlive() && !e.isRemoved()).isEmpty();
    }

    @Nullable
    private static BlockPos findEndAtlasSitSpawnPos(ServerLevel level, ServerPlayer player) {
        for (int attempt = 0; attempt < 15; attempt++) {
            double angle = level.getRandom().nextDouble() * Math.PI * 2;
            // Distance is 25 to 50 blocks from the player, again with 15 tries.
            double dist  = 25.0 + level.getRandom().nextDouble() * 25.0;
            int x = (int)(player.getX() + Math.cos(angle) * dist);
            int z = (int)(player.getZ() + Math.sin(angle) * dist);

            double dx = x - player.getX(), dz = z - player.getZ();
            // 625 is 25 squared. Truncating x and z to int can pull a candidate below the 25-block
            // minimum. For example, a roll of 25.0 along a diagonal can land at 24.9, so such
            // candidates are rejected.
            if (dx * dx + dz * dz < 625.0) continue;

            int y = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
            // Columns with no terrain, or too close to the top, are skipped.
            if (y <= 0 || y >= 319) continue;

            BlockPos pos = new BlockPos(x, y, z);
            BlockState ground = level.getBlockState(pos.below());
            // The block under the spawn point must be end stone.
            if (!ground.is(Blocks.END_STONE)) continue;
            if (!level.getBlockState(pos).isAir()) continue;
            // The spawn column needs five air blocks: pos itself plus the four above it. Any block
            // in that span discards the candidate and the loop tries another angle.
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
            // Only one live stalker is allowed per overworld within the scan box.
            boolean exists = !level.getEntitiesOfClass(AtlasStalkerEntity.class, box,
                    e -> e.isAlive() && !e.isRemoved()).isEmpty();
            if (exists) continue;

            List<ServerPlayer> eligible = getEligible(level);
            if (eligible.isEmpty()) continue;

            ServerPlayer target = eligible.get(level.getRandom().nextInt(eligible.size()));
            AtlasStalkerEntity.StalkerContext ctx = pickStalkerContext(level, target);
            if (ctx == null) continue;
            // The WINDOW context is only used at night. By day that level is skipped for this
            // call.
            if (ctx == AtlasStalkerEntity.StalkerContext.WINDOW && level.isDay()) continue;

            // The switch expression covers every context without a default, so adding a context
            // requires a case here. Hardmode makes each spawn about 2.5 times as likely. For
            // example, BED_SPAWN goes from 1 in 23 to 1 in 9.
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

        // The chance is computed once for all levels in this call.
        int chance = adjustChance(500);
        for (ServerLevel level : server.getAllLevels()) {
            if (!level.dimension().equals(Level.OVERWORLD)) continue;
            if (level.players().isEmpty()) continue;

            AABB box = cachedScanBox != null ? cachedScanBox : buildScanBox(server);
            long count = level.getEntitiesOfClass(GalgalimEntity.class, box,
                    e -> e.isAlive() && !e.isRemoved()).size();
            if (count >= 1) continue;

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
            // The spawn time is stored under the new entity's UUID in server game ticks.
            galgalimSpawnTimes.put(galgalim.getUUID(), getServerGameTime(server));
            markSpawnNearPlayer(target);
            System.out.println("[BrokenArray] Spawned Galgalim at " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ());
            // The latch is set only after a successful add. Failed placements leave it false so a
            // later call can retry.
            galgalimAlive = true;
            return;
        }
    }

}
