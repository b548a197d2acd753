package com.jalviren.array.events;
import com.jalviren.array.entity.AtlasStalkerEntity;
import com.jalviren.array.entity.GalgalimEntity;
import com.jalviren.array.entity.ModEntities;
import com.jalviren.array.entity.TenebrisEntity;
import com.jalviren.array.entity.ThrenEntity;
import com.jalviren.array.item.CrownFragmentItem;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * All state here is static and held only in memory, so it starts empty and false on every JVM
 * start.
 */
public class ModEvents {

    // -------------------------------------------------------------------------
    // Tenebris — unique entity, 1-per-world, uses cached scan box
    // -------------------------------------------------------------------------
    private static boolean tenebrisAlive = false;

    // -------------------------------------------------------------------------
    // Shared scan box cache
    // -------------------------------------------------------------------------
    private static AABB cachedScanBox = null;

    /**
     * Tracks Galgalim spawn game-times for lifetime expiry (6 000 ticks = 5 minutes).
     * UUID → gametime when spawned.
     */
    private static final Map<UUID, Long> galgalimSpawnTimes = new HashMap<>();

    // -------------------------------------------------------------------------
    // Fake player mimicry tracking
    // -------------------------------------------------------------------------

    /**
     * Fake players whose timer is paused because their mimicked player left.
     * UUID → -1 sentinel while paused.
     */
    private static final Map<UUID, Integer> fakePlayerPausedTicks = new HashMap<>();

    /**
     * Registry linking a mimicked player UUID to their fake player UUID.
     * Used to pause/resume the fake player timer on disconnect/rejoin.
     */
    private static final Map<UUID, UUID> mimickedToFakePlayer = new HashMap<>();

    // -------------------------------------------------------------------------
    // Galgalim — 5-minute despawn
    // -------------------------------------------------------------------------

    private static void tickGalgalimDespawn(MinecraftServer server, long now) {
        // Returning early when nothing is tracked skips building an iterator on every call.
        if (galgalimSpawnTimes.isEmpty()) return;

        Iterator<Map.Entry<UUID, Long>> iter = galgalimSpawnTimes.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<UUID, Long> entry = iter.next();
            UUID uid = entry.getKey();
            long spawnedAt = entry.getValue();

            // Entries expire once 6000 ticks have passed. Spawned at 12000, the entity is kept
            // through tick 17999 and handled at 18000.
            if (now - spawnedAt < 6000L) continue; // not old enough

            boolean found = false;
            // The entity may be in any dimension, so every level is searched. getEntity only finds
            // loaded entities.
            for (ServerLevel sl : server.getAllLevels()) {
                Entity e = sl.getEntity(uid);
                if (e instanceof GalgalimEntity galgalim && galgalim.isAlive() && !galgalim.isRemoved()) {
                    galgalim.discard();
                    found = true;
                    break;
                }
            }
            // The entry is dropped whether or not the entity was found. An expired Galgalim that
            // was unloaded at this moment is no longer tracked and will not be discarded later.
            iter.remove();
            if (found) System.out.println("[BrokenArray] Galgalim despawned after 5 minutes");
        }
    }

    @Nullable
    private static BlockPos findGalgalimSpawnPos(ServerLevel level, ServerPlayer player) {
        for (int attempt = 0; attempt < 10; attempt++) {
            double angle = level.getRandom().nextDouble() * Math.PI * 2.0;
            double dist  = 45.0 + level.getRandom().nextDouble() * 30.0; // 45-75 blocks

            // The int cast truncates toward zero, so the real offset can shrink below the rolled
            // distance. With the player at x 0.7 and an x offset of 44.9, x becomes 45 and dx is
            // 44.3, so the next check is needed to enforce the 45-block minimum.
            int x = (int)(player.getX() + Math.cos(angle) * dist);
            int z = (int)(player.getZ() + Math.sin(angle) * dist);

            double dx = x - player.getX(), dz = z - player.getZ();
            if (dx*dx + dz*dz < 45.0 * 45.0) continue;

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
            // The check covers pos through pos.above(6), seven air blocks in total.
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
        // While the flag is set, no spawn rolls happen at all. Clearing it returns immediately, so
        // a new Tenebris can appear on a later call at the earliest.
        if (tenebrisAlive) {
            // Cheap check: does the entity still exist?
            if (!entityExistsGlobally(server, TenebrisEntity.class)) {
                tenebrisAlive = false;
            }
            return;
        }

        // The value is used as a nextInt bound, so it must stay positive.
        int chance = adjustChance(40); // base 1-in-40 chance
        for (ServerLevel level : server.getAllLevels()) {
            if (!level.dimension().equals(Level.OVERWORLD)) continue;
            if (level.players().isEmpty()) continue;
            if (level.isDay()) continue;
            // The roll comes before the entity query, so most calls skip the scan. Thren below
            // does the opposite and scans on every call before rolling.
            if (level.getRandom().nextInt(chance) != 0) continue;

            AABB box = cachedScanBox != null ? cachedScanBox : buildScanBox(server);
            long count = (long) level.getEntitiesOfClass(TenebrisEntity.class, box,
                    e -> e.isAlive() && !e.isRemoved()).size();
            // This enforces the one-per-world rule within the scan box, on top of the
            // tenebrisAlive flag.
            if (count >= 1) continue;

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
            // This keeps the entity from despawning naturally when players move away.
            tenebris.setPersistenceRequired();
            level.addFreshEntity(tenebris);
            // The player is marked only after the entity is added, so every earlier continue
            // leaves them unmarked.
            markSpawnNearPlayer(target);
            System.out.println("[BrokenArray] Spawned Tenebris at "
                    + pos.getX() + ", " + pos.getY() + ", " + pos.getZ());
            // At most one Tenebris is spawned per call. The flag then suppresses further attempts
            // until the entity is gone.
            tenebrisAlive = true;
            return;
        }
    }

    @Nullable
    private static BlockPos findTenebrisSpawnPos(ServerLevel level, ServerPlayer player) {
        for (int attempt = 0; attempt < 15; attempt++) {
            double angle = level.getRandom().nextDouble() * Math.PI * 2.0;
            double dist  = 40.0 + level.getRandom().nextDouble() * 40.0; // 40-80 blocks

            int x = (int)(player.getX() + Math.cos(angle) * dist);
            int z = (int)(player.getZ() + Math.sin(angle) * dist);

            double dx = x - player.getX(), dz = z - player.getZ();
            if (dx*dx + dz*dz < 40.0*40.0) continue;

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
            // Only these natural ground blocks are accepted. Anything else, including dirt and
            // sand, rejects the attempt.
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
        if (!(event.getEntity() instanceof Monster)) return;
        DamageSource source = event.getSource();
        if (source == null) return;
        // getEntity is the credited attacker, so projectile kills by a player count as well as
        // melee kills.
        if (!(source.getEntity() instanceof ServerPlayer sp)) return;

        // Check main hand first, then off-hand
        ItemStack mainHand = sp.getMainHandItem();
        // The main hand takes precedence. If both hands hold a fragment, only the main-hand one is
        // credited, once per kill.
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
        // Checks run in a fixed priority: MINESHAFT, then WINDOW, then DOOR, then BED_SPAWN, then
        // VILLAGE. The first match wins, so reordering the blocks changes which context a player
        // gets.
        BlockPos pos = player.blockPosition();

        // MINESHAFT: player is very deep underground
        if (pos.getY() <= -40) return AtlasStalkerEntity.StalkerContext.MINESHAFT;

        // WINDOW: 21×5×21 local scan for glass
        for (int x = -10; x <= 10; x++) {
            // This scan costs up to 21 × 5 × 21 = 2205 block lookups, and the door scan below up
            // to 31 × 7 × 31 = 6727, on every call that reaches them.
            for (int y = -2; y <= 2; y++) {
                for (int z = -10; z <= 10; z++) {
                    BlockPos check = pos.offset(x, y, z);
                    var st = level.getBlockState(check);
                    // Block.toString includes the registry id, so the name test also matches
                    // stained, tinted and other blocks whose id contains "glass".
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
        // distSqr is three-dimensional, so height counts. A player 30 blocks away horizontally and
        // 40 blocks above spawn is exactly 50 away and still qualifies.
        double distToSpawn = Math.sqrt(pos.distSqr(spawn));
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
        // inflate(64) grows the bounding box by 64 on every axis, so a villager near a corner of
        // that box can be well over 64 blocks away and still count.
        if (nearVillage) return AtlasStalkerEntity.StalkerContext.VILLAGE;

        return null;
    }

    // -------------------------------------------------------------------------
    // Thren spawn logic
    // -------------------------------------------------------------------------

    private static void tickThren(MinecraftServer server) {
        int chance = adjustChance(7);
        for (ServerLevel level : server.getAllLevels()) {
            if (!level.dimension().equals(Level.OVERWORLD)) continue;
            if (level.players().isEmpty()) continue;

            AABB box = cachedScanBox != null ? cachedScanBox : buildScanBox(server);
            long count = 0;
            // The same box is applied to every dimension, and a single living Thren anywhere in it
            // blocks any new spawn.
            for (ServerLevel sl : server.getAllLevels())
                count += sl.getEntitiesOfClass(ThrenEntity.class, box,
                        e -> e.isAlive() && !e.isRemoved()).size();
            if (count >= 1) continue;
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
            // At most one Thren is spawned per call, and no flag is kept, so the count is rebuilt
            // on every call.
            return;
        }
    }

    @Nullable
    private static BlockPos findThrenSpawnPos(ServerLevel level, ServerPlayer player) {
        for (int attempt = 0; attempt < 15; attempt++) {
            double angle = level.getRandom().nextDouble() * Math.PI * 2.0;
            double dist  = 50.0 + level.getRandom().nextDouble() * 30.0;

            int x = (int)(player.getX() + Math.cos(angle) * dist);
            int z = (int)(player.getZ() + Math.sin(angle) * dist);

            double dx = x - player.getX(), dz = z - player.getZ();
            if (dx*dx + dz*dz < 50.0*50.0) continue;

            // This heightmap ignores leaves, so the returned column top can lie beneath a tree
            // canopy.
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            if (y <= 0 || y >= 319) continue;

            BlockPos pos = new BlockPos(x, y, z);
            // Three air blocks are required: the feet block, plus one and two above it.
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
            case MINESHAFT -> findAlgorithmDimSpawnPos(level, player, 15, 30);
            case VILLAGE   -> findSurfacePos(level, player.blockPosition(), 15, 35, false);
            case BED_SPAWN -> findSurfacePos(level, player.blockPosition(), 20, 30, false);

            case DOOR -> {
                // Search locally around the player for the closest door.
                BlockPos doorBlock = findNearestStructureBlock(level, player.blockPosition(), ctx);
                // A null door search propagates as null, meaning no spawn position.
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
        // Phase 1 picks the horizontal direction closest to the player→structure vector. Example:
        // player at (0, 0), structure at (10, 3) normalises to about (0.958, 0.287). EAST scores
        // 0.958 and SOUTH scores 0.287, so EAST wins. Ties keep the earlier entry in NORTH, SOUTH,
        // EAST, WEST order because the comparison is strict.
        double bestDot = Double.NEGATIVE_INFINITY;
        double toStructX = structureBlock.getX() - player.getX();
        double toStructZ = structureBlock.getZ() - player.getZ();
        double len = Math.sqrt(toStructX * toStructX + toStructZ * toStructZ);
        // If the player stands within 0.001 blocks of the structure's column, no direction can be
        // chosen, outsideDir stays null and the method returns null.
        if (len > 0.001) {
            toStructX /= len;
            toStructZ /= len;
            for (Direction dir : horizontalDirs) {
                double dot = dir.getStepX() * toStructX + dir.getStepZ() * toStructZ;
                if (dot > bestDot) { bestDot = dot; outsideDir = dir; }
            }
        }
        // A null direction means the degenerate case above, so there is no outside to search.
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
            // Only the blocks strictly between the structure and the candidate are checked, so
            // offset 2 checks just step 1. Doors and glass count as passable even though they are
            // solid.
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
            double pdc = Math.sqrt(player.distanceToSqr(
                    candidate.getX() + 0.5, candidate.getY(), candidate.getZ() + 0.5));
            double pds = Math.sqrt(player.distanceToSqr(
                    structureBlock.getX() + 0.5, structureBlock.getY(), structureBlock.getZ() + 0.5));
            if (pdc <= pds) continue;

            return candidate;
        }

        // Phase 3: fall back to the other three directions if the outside was blocked.
        List<Direction> others = new ArrayList<>(Arrays.asList(horizontalDirs));
        // Arrays.asList is fixed-size, so it is copied into an ArrayList before remove. The three
        // remaining directions keep array order.
        others.remove(outsideDir);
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

                double pdc = Math.sqrt(player.distanceToSqr(
                        candidate.getX() + 0.5, candidate.getY(), candidate.getZ() + 0.5));
                double pds = Math.sqrt(player.distanceToSqr(
                        structureBlock.getX() + 0.5, structureBlock.getY(), structureBlock.getZ() + 0.5));
                if (pdc <= pds) continue;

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
        // The radius matches the earlier context scans: 10 for WINDOW, 15 for DOOR.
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
                            : st.is(Blocks.GLASS_PANE) || st.is(Blocks.GLASS);
                    if (!match) continue;
                    // Distance is three-dimensional. Ties keep the first block found in x, then y,
                    // then z order from the negative corner.
                    double dist = playerPos.distSqr(check);
                    if (dist < nearestDist) { nearestDist = dist; nearest = check; }
                }
            }
        }
        return nearest;
    }

    private static boolean isIndoorBlock(BlockState state) {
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
        // Each mimicked player maps to one fake player. Registering again for the same player
        // replaces the previous link.
        mimickedToFakePlayer.put(mimickedPlayerUUID, fakePlayerUUID);
        // Timer is running — fake player active
        fakePlayerPausedTicks.remove(fakePlayerUUID);
    }

    /** Removes a fake player from the mimicry registry. */
    public static void unregisterFakePlayer(UUID fakePlayerUUID) {
        // Removing through values() deletes only one mapping to this fake player. Any other
        // mimicked players still pointing to it keep their entry.
        mimickedToFakePlayer.values().remove(fakePlayerUUID);
        fakePlayerPausedTicks.remove(fakePlayerUUID);
    }

    /** Called when the mimicked player disconnects — pause the fake player timer. */
    public static void onMimickedPlayerLeft(UUID mimickedPlayerUUID) {
        // A player with no linked fake player is ignored.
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
            // The link itself is kept, so a later disconnect can pause the same fake player again.
            fakePlayerPausedTicks.remove(fakePlayerUUID); // remove sentinel = resumed
        }
    }

    /** Returns true if the given fake player UUID has a paused timer. */
    public static boolean isFakePlayerTimerPaused(UUID fakePlayerUUID) {
        // Only key presence matters here. The stored -1 value is never read in this class.
        return fakePlayerPausedTicks.containsKey(fakePlayerUUID);
    }

    // -------------------------------------------------------------------------
    // Fake animal/enemy cluster
    // -------------------------------------------------------------------------

    private static void spawnFakeMobCluster(ServerLevel level, ServerPlayer player) {
        var types = new EntityType[]{
                ModEntities.ATLAS_ZOMBIE.get(),    ModEntities.ATLAS_SKELETON.get(),
                ModEntities.ATLAS_CREEPER.get(),   ModEntities.ATLAS_COW.get(),
                ModEntities.ATLAS_SHEEP.get(),     ModEntities.ATLAS_PIG.get()
        };
        boolean cave = isPlayerInCave(player);
        // Each of the six types is picked with equal odds, 1 in 6.
        spawnAtlasEntityAroundPlayer(level, player, types[level.getRandom().nextInt(types.length)], 50, cave);
    }

}
