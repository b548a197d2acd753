package com.jalviren.array.events;
import com.jalviren.array.entity.AtlasEntity;
import com.jalviren.array.entity.BroadcastEntity;
import com.jalviren.array.entity.ConvexEntity;
import com.jalviren.array.entity.FrequencyEntity;
import com.jalviren.array.entity.HazelEntity;
import com.jalviren.array.entity.ModEntities;
import com.jalviren.array.entity.PackEntity;
import com.jalviren.array.entity.StaticEntity;
import com.jalviren.array.entity.VexorathEntity;
import com.jalviren.array.entity.passive.AtlasFakePlayerEntity;
import com.jalviren.array.network.ModNetwork;
import com.jalviren.array.sound.ModSounds;
import com.jalviren.array.world.AlgorithmDimension;
import com.jalviren.array.world.HazelTamedSavedData;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

public class ModEvents {

    private static final ResourceKey<Level> ALGORITHM =
            AlgorithmDimension.ALGORITHM_DIM;

    // Queued kicks per player, with their delay in ticks
    private static final Map<UUID, Integer> pendingExternalKicks = new HashMap<>();

    private static int staticStructureThrottle = 0;
    private static AABB cachedScanBox = null;
    private static boolean hazelAlive = false;
    private static boolean broadcastAlive = false;
    private static boolean frequencyAlive = false;
    private static final Map<Class<?>, Boolean> atlasExistsCache = new HashMap<>();

    private static void tickHazel(MinecraftServer server) {
        // Once Hazel has been tamed, no further Hazel is ever spawned.
        if (HazelTamedSavedData.hasBeenTamed(server)){
        return;
        }
        // While a Hazel is believed alive, each call only checks whether it still exists and never
        // spawns another.
        if (hazelAlive) {
            if(!entityExistsGlobally(server, HazelEntity.class)) {
                hazelAlive = false;
            }
            return;
        }

        int hazelChance = adjustChance(300);
        for (ServerLevel level : server.getAllLevels()) {
            if (!level.dimension().equals(Level.OVERWORLD)) continue;
            if (level.players().isEmpty()) continue;
            // The roll happens before any player or position work, so most calls end here cheaply.
            if (level.getRandom().nextInt(hazelChance) != 0) continue;

            List<ServerPlayer> eligible = getEligible(level);
            if (eligible.isEmpty()) continue;

            ServerPlayer target = eligible.get(level.getRandom().nextInt(eligible.size()));
            if(!canSpawnNearPlayer(target)) continue;

            // The position search on failure just moves on; the next call rolls again.
            BlockPos pos = findSurfacePos(level, target.blockPosition(), 40, 60, true);
            if (pos == null) continue;

            HazelEntity hazel = ModEntities.HAZEL.get().create(level);
            if (hazel == null) continue;

            // The +0.5 offsets center the entity on the block, and the yaw is random from 0 to 360
            // degrees.
            hazel.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5,
                    level.getRandom().nextFloat() * 360F, 0f);
            // Persistence keeps it from despawning when players move away. The alive flag relies
            // on it still existing.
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

        // Same single-instance rule as Hazel: no new Broadcast while one is known to exist.
        if (broadcastAlive) {
            if (!entityExistsGlobally(server, BroadcastEntity.class)) {
                broadcastAlive = false;
            }
            return;
        }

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
            // Cave is tried first. If it has no position or loses its roll, the surface gets its
            // own separate roll in the same call.
            if (cave != null && level.getRandom().nextInt(caveChance) == 0) {
                spawnBroadcast(level, cave);
                markSpawnNearPlayer(target);
                return;
            }

            // Surface spawn check
            BlockPos surf = findSurfacePos(level, target.blockPosition(), 25, 80, false);
            if (surf != null && level.getRandom().nextInt(surfaceChance) == 0) {
                spawnBroadcast(level, surf);
                markSpawnNearPlayer(target);
                return;
            }
        }
    }

    //cave spawn for Broadcast
    private static BlockPos findCaveBroadcastPos(ServerLevel level, BlockPos playerPos) {
        // Up to 6 random tries; null if none passes.
        for (int a = 0; a < 6; a++) {
            double angle = level.getRandom().nextDouble() * Math.PI * 2;
            double dist  = 25 + level.getRandom().nextDouble() * 55; // 25-80 blocks
            int x = (int)(playerPos.getX() + Math.cos(angle) * dist);
            int z = (int)(playerPos.getZ() + Math.sin(angle) * dist);

            // nextInt(60) gives 0-59, so Y runs from -20 to 39.
            int y = -20 + level.getRandom().nextInt(60);  //Y -20 to 39
            BlockPos pos = new BlockPos(x, y, z);

            // Must be air to spawn in
            if (!level.getBlockState(pos).isAir()) continue;
            if (!level.getBlockState(pos.above()).isAir()) continue;
            if (!level.getBlockState(pos.below()).isSolid()) continue;

            // Overhead check
            boolean ceil = false;
            // A solid block 2 to 4 above the spawn block must exist, so the spot is covered rather
            // than open.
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
            // The int cast truncates toward zero, which can pull the point inside the minimum
            // radius. Example: a player at x 0 with an offset of 25.9 lands at x 25, but an offset
            // of 24.99 lands at 24 and is rejected.
            if (dx * dx + dz * dz < 25*25) continue;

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
        // The flag is set here, so both the cave and the surface paths block further spawns.
        broadcastAlive = true;
    }

    private static void tickFrequency(MinecraftServer server) {
        // Same single-instance rule as Hazel and Broadcast.
        if (frequencyAlive) {
            if (!entityExistsGlobally(server, FrequencyEntity.class)) {
                frequencyAlive = false;
            }
            return;
        }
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
        // Vexorath only ever spawns in the overworld.
        if (overworld == null) return;

        // Don't spawn if one is already active
        if (VexorathSpawnManager.isActive()) return;

        // Don't spawn if Vexorath was killed at least once - permanently stopped
        if (VexorathSpawnManager.hasEverKilled(overworld)) return;

        int milestone = VexorathSpawnManager.getCurrentMilestone(overworld);
        if (milestone <= 0) return;

        VexorathSpawnManager mgr = VexorathSpawnManager.get(overworld);
        if (mgr.hasAttempted(milestone)) return;

        // One roll per milestone - 1 in 5
        mgr.markAttempted(milestone);
        if (overworld.getRandom().nextInt(5) != 0) return;

        List<ServerPlayer> eligible = getEligible(overworld);
        if (eligible.isEmpty()) return;

        ServerPlayer target = eligible.get(overworld.getRandom().nextInt(eligible.size()));
        // If no spot is found, the milestone is already spent and no retry happens.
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

        // This runs only after the entity is added, so a failed create or position leaves the
        // milestone attempted but no spawn recorded.
        VexorathSpawnManager.onSpawn(overworld, milestone);
    }

    private static BlockPos findVexorathSpawnPos(ServerLevel level, ServerPlayer player) {
        for (int a = 0; a < 10; a++) {
            double angle = level.getRandom().nextDouble() * Math.PI * 2;
            // Points that truncation pulls under 80 blocks are dropped by the distance check
            // below.
            double dist  = 80 + level.getRandom().nextDouble() * 70; // 80-150 blocks
            int x = (int)(player.getX() + Math.cos(angle) * dist);
            int z = (int)(player.getZ() + Math.sin(angle) * dist);
            double dx = x - player.getX();
            double dz = z - player.getZ();
            if (dx*dx + dz*dz < 80*80) continue;

            int y = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
            // Only surface heights from 1 to 318 are accepted.
            if (y <= 0 || y >= 319) continue;
            BlockPos pos = new BlockPos(x, y, z);
            if (!level.getBlockState(pos).isAir()) continue;
            if (!level.getBlockState(pos.below()).isSolid()) continue;
            if (!level.getBlockState(pos).getFluidState().isEmpty()) continue;
            return pos;
        }
        return null;
    }

    private static BlockPos findFrequencyPos(ServerLevel level, ServerPlayer player) {
        BlockPos center = player.blockPosition();
        for (int a = 0; a < 8; a++) {
            double angle = level.getRandom().nextDouble() * Math.PI * 2;
            // Same rounding as the other searches: points that truncation moves under 25 blocks
            // are rejected below.
            double dist  = 25 + level.getRandom().nextDouble() * 10; // 25-35 blocks
            int x = (int)(center.getX() + Math.cos(angle) * dist);
            int z = (int)(center.getZ() + Math.sin(angle) * dist);
            double dx = x - center.getX();
            double dz = z - center.getZ();
            if (dx*dx + dz*dz < 25*25) continue;

            int y = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
            if (y <= 0 || y >= 319) continue;
            BlockPos pos = new BlockPos(x, y, z);
            if (!level.getBlockState(pos).isAir()) continue;
            if (!level.getBlockState(pos.below()).isSolid()) continue;
            if (!level.getBlockState(pos).getFluidState().isEmpty()) continue;
            // Frequency also needs open sky above the spawn block.
            if (!level.canSeeSky(pos)) continue;
            return pos;
        }
        return null;
    }

    //atlas fake player spawn
    private static void tickFakePlayer(MinecraftServer server) {
        int baseChance = 240;
        int fakePlayerChance = adjustChance(baseChance);

        for (ServerLevel level : server.getAllLevels()) {
            if (!level.dimension().equals(Level.OVERWORLD)) continue;
            // The Atlas fake player only spawns at night.
            if (level.isDay()) continue;

            List<ServerPlayer> eligible = getEligible(level);
            if (eligible.isEmpty()) continue;
            if (level.getRandom().nextInt(fakePlayerChance) != 0) continue;

            ServerPlayer target = eligible.get(level.getRandom().nextInt(eligible.size()));
            if (!canSpawnNearPlayer(target)) continue;
            boolean spawned = spawnAtlasFakePlayerAroundPlayer(level, target);
            if (!spawned) continue;
            playCaveSoundForPlayer(level, target);
            // This entry is written only after a successful spawn.
            atlasExistsCache.put(AtlasFakePlayerEntity.class, true);
            markSpawnNearPlayer(target);
            return;
        }
    }

   // pack spawn
    private static void tickPack(MinecraftServer server) {
        // Cap check - don't spawn if too many Packs already exist
        int packCount = 0;
        // The same box is used on every level, so Packs in any dimension that fall inside it count
        // toward the cap of 20.
        AABB box = cachedScanBox != null ? cachedScanBox : buildScanBox(server);
        for (ServerLevel sl : server.getAllLevels()) {
            packCount += sl.getEntitiesOfClass(PackEntity.class, box,
                    e -> e.isAlive() && !e.isRemoved() && !e.isClone()).size();
        }
        if (packCount >= 20) return;

        for (ServerLevel level : server.getAllLevels()) {
            if (!level.dimension().equals(Level.OVERWORLD)) continue;
            if (level.players().isEmpty()) continue;
            // Each overworld level gets its own roll per call.
            if (level.getRandom().nextInt(adjustChance(45)) != 0) continue;

            // Shuffle to pick a random available player
            List<ServerPlayer> all = new ArrayList<>(level.players());
            // The shuffle is seeded from the level random, so it follows that level's random
            // stream.
            Collections.shuffle(all, new Random(level.getRandom().nextLong()));

            // Players are tried in shuffled order until one gives a valid spot. At most one Pack
            // spawns per call.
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
        // There is no chance roll here. Each call adds a Pack per Algorithm level while that level
        // is under its cap.
        for (ServerLevel level : server.getAllLevels()) {
            if (!level.dimension().equals(ALGORITHM)) continue;
            List<ServerPlayer> eligible = getEligible(level);
            if (eligible.isEmpty()) continue;
            // cap is 3 Packs at a time in the Algorithm

                long count = level.getEntitiesOfClass(PackEntity.class,
                        new AABB(-1000, -64, -1000, 1000, 320, 1000),
                        e -> e.isAlive() && !e.isRemoved() && !e.isClone()).size();
                // Only Packs inside plus or minus 1000 blocks on X and Z count toward the cap of
                // 3.
                if (count >= 3) continue;


            ServerPlayer target = eligible.get(level.getRandom().nextInt(eligible.size()));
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

    @SubscribeEvent
    public static void onPlayerHurt(LivingDamageEvent.Pre event) {
        // Fake health is kept on the server only, so client-side events are ignored.
        if (event.getEntity().level().isClientSide()) return;

        if (event.getEntity() instanceof ServerPlayer player) {
            // This runs in the Pre damage phase, before health is reduced. Restoring the real
            // health first means this hit is taken off the real value.
            if (RandomEventTicker.hasFakeHealth(player)) {
                float real = RandomEventTicker.clearFakeHealthAndGetReal(player);
                player.setHealth(real);
            }
        }
    }

    private static void trySpawnStaticNearPlayer(ServerLevel level, ServerPlayer player) {
        // Underground only
        if (level.canSeeSky(player.blockPosition())) return;
        // While the throttle is positive, no existence scan or structure lookup is done.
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
        // The throttle is set once no Static is found, before the biome and chance checks. A
        // failed check still waits out the full 1200 ticks.
        staticStructureThrottle = 1200; // one structure check per minute

        BlockPos playerPos = player.blockPosition();

        // Must be in a deep dark biome or inside an ancient city structure
        ResourceKey<Biome> deepDarkKey = ResourceKey.create(
                Registries.BIOME, ResourceLocation.withDefaultNamespace("deep_dark"));
        boolean inDeepDark = level.getBiome(playerPos).is(deepDarkKey);

        boolean inAncientCity = false;
        // The ancient city lookup runs only outside the deep dark. A player in the deep dark
        // always rolls the 1 in 90 chance, even inside a city.
        if (!inDeepDark) {
            try {
                ResourceKey<Structure> key = ResourceKey.create(
                        Registries.STRUCTURE, ResourceLocation.withDefaultNamespace("ancient_city"));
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

        if (level.getRandom().nextInt(inAncientCity ? ancientCityChance : deepDarkChance) != 0) return;

        // Find a valid spawn position
        for (int attempt = 0; attempt < 6; attempt++) {
            double angle = level.getRandom().nextDouble() * Math.PI * 2;
            // nextInt(32) gives 0-31, so the distance is 16-47 blocks.
            double dist  = 16 + level.getRandom().nextInt(32);
            int spawnX = (int)(player.getX() + Math.cos(angle) * dist);
            int spawnZ = (int)(player.getZ() + Math.sin(angle) * dist);
            int startY = (int) player.getY();

            int foundY = -1;
            // Scans down from the player's feet at most 8 blocks and never below Y -64. The spawn
            // Y is the air block above the solid floor.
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
            if (foundY < 0) continue;

            // Confirm biome/structure still valid at final position
            BlockPos spawnPos = new BlockPos(spawnX, foundY, spawnZ);
            // Only deep dark spawns recheck the biome at the chosen spot. A spawn chosen through
            // an ancient city is not rechecked.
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
        // putIfAbsent keeps the first queued delay. Queueing the same player again does not reset
        // or shorten the pending kick.
        pendingExternalKicks.putIfAbsent(playerUUID, delayTicks);
    }

    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer deadPlayer)) return;

        // A copy of the active chasers is iterated, so a handler that changes the active set does
        // not alter the collection being looped over.
        for (ConvexEntity chaser : new HashSet<>(ConvexEntity.getActiveChasers())) {
            if (chaser.isAlive() && !chaser.isRemoved()) {
                chaser.handleExternalPlayerDeath(deadPlayer);
            }
        }

        // Deaths caused by an Atlas stop here, after the chasers are told. They get no death
        // packet or laugh, and no Atlas is removed.
        if (event.getSource().getEntity() instanceof AtlasEntity) return;

        ServerLevel level = deadPlayer.serverLevel();
        // inflate adds 96 blocks on every side of the player's box, so Atlas entities up to about
        // 96 blocks away on any axis count as nearby.
        AABB near = deadPlayer.getBoundingBox().inflate(96.0);
        List<AtlasEntity> nearby = level.getEntitiesOfClass(AtlasEntity.class, near,
                atlas -> atlas.isAlive() && !atlas.isRemoved());

        if (nearby.isEmpty()) return;

        ModNetwork.sendAtlasPlayerDeathPacket(deadPlayer);
        level.playSound(null, deadPlayer.getX(), deadPlayer.getY(), deadPlayer.getZ(),
                ModSounds.ATLAS_LAUGH.get(),
                SoundSource.HOSTILE, 1.0f, 1.0f);

        // Every nearby Atlas is discarded after the packet and sound, so one death clears all of
        // them in range.
        for (AtlasEntity atlas : nearby) {
            atlas.discard();
        }
    }
}
