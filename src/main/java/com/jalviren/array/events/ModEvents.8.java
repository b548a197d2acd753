package com.jalviren.array.events;

import com.jalviren.array.Config;
import com.jalviren.array.advancement.ModAdvancements;
import com.jalviren.array.entity.ConvexEntity;
import com.jalviren.array.entity.ModEntities;
import com.jalviren.array.entity.ObsoleteEntity;
import com.jalviren.array.entity.VexorathEntity;
import com.jalviren.array.entity.passive.AtlasFakePlayerEntity;
import com.jalviren.array.network.ModNetwork;
import com.jalviren.array.world.ObsoleteDimension;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class ModEvents {

    /**
     * These are plain HashMaps keyed by player or entity UUID, so they are only to be touched from
     * the server thread.
     */
    private static final Map<UUID, Integer> algorithmPlayerTimer = new HashMap<>();
    private static final Map<UUID, Integer> axiomPostSpawnCooldown = new HashMap<>();
    private static final Map<UUID, Long> algorithmReEntryCooldown = new HashMap<>();

    private static final Component KICK_MESSAGE =
            Component.literal("§f§lERROR.PLAYER.NOT_FOUND");
    private static final Component VEXORATH_KICK_MESSAGE =
            Component.literal("§e§lYOU HAVE BEEN FRACTURED");

    private static final Map<UUID, Integer> pendingConvexDiscards = new HashMap<>();
    private static final Map<UUID, Integer> pendingExternalKicks = new HashMap<>();

    // pack spawn biomes: forest/mountain allowed, water/desert and similar excluded
    private static final String[] PACK_VALID_BIOMES = {
            "taiga", "dark_forest", "forest", "birch", "old_growth", "spruce", "grove", "windswept_forest",  "windswept_hills"
    };
    private static final String[] PACK_INVALID_BIOMES = {
            "jungle", "mushroom", "bamboo", "beach", "ocean", "river", "desert",
            "savanna", "badlands", "swamp", "mangrove", "nether", "end"
    };

    private static final Map<UUID, Long> convexSpawnTimes = new HashMap<>();
    private static final Map<UUID, Long> fakeMobSpawnTimes = new HashMap<>();
    private static final Map<UUID, Boolean> villageCache = new HashMap<>();

    private static ConvexEntity spawnConvexMineshaftStalkNearPlayer(ServerLevel level, ServerPlayer player) {
        int attempts = 10;

        for (int i = 0; i < attempts; i++) {
            double angle = level.getRandom().nextDouble() * Math.PI * 2;
            // The distance is 65 to 84 blocks. Truncating to block coordinates can pull the point
            // under 65, which the check below rejects.
            double distance = 65 + level.getRandom().nextInt(20);

            int spawnX = (int) (player.getX() + Math.cos(angle) * distance);
            int spawnZ = (int) (player.getZ() + Math.sin(angle) * distance);

            double distFromPlayer = Math.sqrt(
                    (spawnX - player.getX()) * (spawnX - player.getX()) +
                            (spawnZ - player.getZ()) * (spawnZ - player.getZ())
            );

            if (distFromPlayer < 65) continue;
            // The search is capped so it starts no higher than 34, and results at 40 or above are
            // rejected. This keeps the Convex deep underground.
            int startY = Math.min((int) player.getY(), 39);
            int spawnY = findCaveSpawnY(level, spawnX, startY, spawnZ);
            if (spawnY < 0 || spawnY >= 40) continue;
            BlockPos pos = new BlockPos(spawnX, spawnY, spawnZ);
            if (!level.getBlockState(pos).isAir()) continue;
            if (!level.getBlockState(pos.above()).isAir()) continue;
            if (!level.getFluidState(pos).isEmpty()) continue;

            ConvexEntity convex = ModEntities.CONVEX_MINESHAFT_STALK.get().create(level);
            // A failed create falls through to the next attempt. After 10 failures the method
            // returns null.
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
            // nextInt needs a positive bound, hence the max. With maxRadius 41 or less, dist is
            // always 40. Example: maxRadius 80 gives 40 to 79.
            double dist = 40 + level.getRandom().nextInt(Math.max(1, maxRadius - 40));
            double sx = player.getX() + Math.cos(angle) * dist;
            double sz = player.getZ() + Math.sin(angle) * dist;
            double dx = sx - player.getX();
            double dz = sz - player.getZ();
            if (dx*dx + dz*dz < 35*35) continue;

            int y;
            if (requireCave) {
                y = findCaveSpawnY(level, (int)sx, (int)(player.getY()), (int)sz);
            } else {
                y = level.getHeight(Heightmap.Types.WORLD_SURFACE, (int)sx, (int)sz);
            }
            // This rejects -1 from findCaveSpawnY and heights outside the 0 to 319 build range.
            if (y < 0 || y > 319) continue;

            BlockPos pos = new BlockPos((int)sx, y, (int)sz);
            if (!level.getFluidState(pos).isEmpty()) continue;
            if (!level.getBlockState(pos.below()).isSolid()) continue;
            if (!level.getBlockState(pos).isAir()) continue;
            if (!level.getBlockState(pos.above()).isAir()) continue;

            T entity = type.create(level);
            if (entity == null) continue;
            entity.moveTo(sx, y, sz, 0f, 0f);
            entity.setPersistenceRequired();
            level.addFreshEntity(entity);
            System.out.println("[BrokenArray] Spawned " + type.getDescriptionId() +
                    " at " + (int)sx + ", " + y + ", " + (int)sz);
            // The spawn time is recorded only for entities spawned here, keyed by the new entity's
            // UUID.
            fakeMobSpawnTimes.put(entity.getUUID(), getServerGameTime(level.getServer()));
            return true;
        }
        return false;
    }

    /**
     * Scans downward from 5 below startY to just above minY and returns the feet position above a
     * solid floor with two air blocks and no sky, or -1. Example: startY 30 checks floors 25 down
     * to 6; startY 12 gives minY 7 and checks nothing, so it returns -1.
     */
    private static int findCaveSpawnY(ServerLevel level, int x, int startY, int z) {
        int minY = Math.max(5, startY - 25);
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
        return -1;
    }

    private static boolean spawnAtlasFakePlayerAroundPlayer(ServerLevel level, ServerPlayer player) {
        for (int i = 0; i < 4; i++) {
            double angle = level.getRandom().nextDouble() * Math.PI * 2;
            // The distance is 50 to 69 blocks. The 45 check below only rejects points that
            // truncation moves closer.
            double distance = 50 + level.getRandom().nextInt(20);

            double spawnX = player.getX() + Math.cos(angle) * distance;
            double spawnZ = player.getZ() + Math.sin(angle) * distance;

            double distFromPlayer = Math.sqrt(
                    (spawnX - player.getX()) * (spawnX - player.getX()) +
                            (spawnZ - player.getZ()) * (spawnZ - player.getZ())
            );
            if (distFromPlayer < 45) continue;

            int y = level.getHeight(Heightmap.Types.WORLD_SURFACE, (int) spawnX, (int) spawnZ);
            if (y <= 0 || y > 319) continue;

            BlockPos pos = new BlockPos((int) spawnX, y, (int) spawnZ);
            if (!level.getFluidState(pos).isEmpty()) continue;
            if (!level.getBlockState(pos.below()).isSolid()) continue;
            if (!level.getBlockState(pos).isAir()) continue;

            AtlasFakePlayerEntity fake = ModEntities.ATLAS_FAKE_PLAYER.get().create(level);
            if (fake == null) continue;

            fake.moveTo(spawnX, y, spawnZ, 0f, 0f);
            fake.setPersistenceRequired();
            // Mimicry is set up before the entity is added, so it is already in place when the
            // entity joins the level.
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
            double dist = minDist + level.getRandom().nextDouble() * (maxDist - minDist);
            int x = (int)(centre.getX() + Math.cos(angle) * dist);
            int z = (int)(centre.getZ() + Math.sin(angle) * dist);
            double dx = x - centre.getX();
            double dz = z - centre.getZ();
            // The distance is rechecked because truncating x and z can pull the point inside
            // minDist.
            if (dx*dx + dz*dz < minDist*minDist) continue;
            int y = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
            if (y <= 0 || y >= 319) continue;
            BlockPos pos = new BlockPos(x, y, z);
            if (!level.getBlockState(pos).isAir()) continue;
            if (!level.getBlockState(pos.below()).isSolid()) continue;
            if (!level.getBlockState(pos).getFluidState().isEmpty()) continue;
            // With requireSky, covered spots such as under trees or overhangs are skipped.
            if (requireSky && !level.canSeeSky(pos)) continue;
            return pos;
        }
        return null;
    }

    private static BlockPos findPackSpawnPos(ServerLevel level, ServerPlayer player) {
        for (int i = 0; i < 12; i++) {
            double angle  = level.getRandom().nextDouble() * Math.PI * 2;
            double dist   = 40.0 + level.getRandom().nextDouble() * 40.0; // 40-80 blocks
            int x = (int)(player.getX() + Math.cos(angle) * dist);
            int z = (int)(player.getZ() + Math.sin(angle) * dist);

            double d = Math.sqrt((x - player.getX()) * (x - player.getX()) +
                    (z - player.getZ()) * (z - player.getZ()));
            if (d < 40) continue;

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
            // Matching is by substring and the invalid list is checked first, so any path
            // containing an excluded word is rejected even if it also contains a valid one. For
            // example, "birch_forest" passes, but "bamboo_jungle" fails.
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
        BlockPos head = player.blockPosition().above();
        Level level = player.level();
        return !level.canSeeSky(head);
    }

    // result is cached per player
    private static boolean isPlayerNearVillage(ServerLevel level, ServerPlayer player) {
        // The first answer for a player is reused on later calls even after they move. The logout
        // handler does not clear this entry.
        return villageCache.computeIfAbsent(player.getUUID(), uuid ->
                !level.getEntitiesOfClass(Villager.class, player.getBoundingBox().inflate(64.0),
                        v -> v.isAlive()).isEmpty());
    }

    private static void playCaveSoundForPlayer(ServerLevel level, ServerPlayer player) {
        ResourceLocation chosen = CAVE_SOUNDS[level.getRandom().nextInt(CAVE_SOUNDS.length)];
        // A variable-range event built from the id plays without a registered SoundEvent. Volume
        // 1.5 widens its audible range to 24 blocks (16 × volume).
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvent.createVariableRangeEvent(chosen), SoundSource.AMBIENT, 1.5F, 1.0F);
    }

    private static boolean hasAnyPlayerEarnedAxiomAdvancement(MinecraftServer server) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("brokenarray", "solving_equations");
        AdvancementHolder adv = server.getAdvancements().get(id);
        // Returns false if the advancement is not loaded. Only online players are checked.
        if (adv == null) return false;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            PlayerAdvancements pa = server.getPlayerList().getPlayerAdvancements(p);
            if (pa != null && pa.getOrStartProgress(adv).isDone()) return true;
        }
        return false;
    }

    private static List<ServerPlayer> getEligible(ServerLevel level) {
        // Creative and spectator players are never chosen as targets.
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
            action.ticksWaited++;
            if (action.ticksWaited < action.delayTicks) continue;

            // The entry is removed before the action is queued, so each action runs exactly once.
            // The lambda looks the player up again on the later server task because they may have
            // logged out or died by then.
            iter.remove();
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
            // The stored value counts down one per tick. A value of 1 fires on the next tick, and
            // a value of 0 or less also fires at once.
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
                ModNetwork.sendDeathLockPacket(player, false);
                ModNetwork.sendChasePacket(player, false);
                boolean kick;
                try {
                    // If the config value cannot be read, the player is kicked anyway.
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
                if (entity instanceof ConvexEntity convex && convex.isAlive()) {
                    convex.discard();
                    convexSpawnTimes.remove(uid);
                    found = true;
                    break;
                }
            }
            // keep retrying for up to 400 ticks until the entity is loaded
            if (!found && waited < 400) {
                entry.setValue(waited + 1);
            } else {
                iter.remove();
            }
        }
    }

    // kill flag file
    public static void writeKillFlag(ServerPlayer player, UUID convexUUID) {
        try {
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
            String content = Files.readString(path).trim();
            Files.deleteIfExists(path);
            return UUID.fromString(content);
        } catch (Exception e) {
            // A flag whose content is not a UUID is still deleted, so a corrupt file cannot be
            // retried on every login.
            try { Files.deleteIfExists(path); } catch (IOException ignored) {}
            return null;
        }
    }

    /**
     * One file per player in the world root. The UUID suffix keeps players apart.
     */
    private static Path getFlagPath(ServerPlayer player) {
        return player.getServer()
                .getWorldPath(LevelResource.ROOT)
                .resolve("brokenarray_convex_kill.flag_" + player.getUUID());
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        ModAdvancements.migrateLegacyPlayer(sp);
        onMimickedPlayerRejoined(sp.getUUID());
        ModNetwork.sendDeathLockPacket(sp, false);
        ModNetwork.sendChasePacket(sp, false);
        // Cancels a kick queued during an earlier session, so a fresh login is not disconnected by
        // a leftover countdown.
        pendingExternalKicks.remove(sp.getUUID());
        float health = sp.getHealth();
        // A player saved dead or with NaN health would otherwise log in unable to act. Health is
        // restored to max first.
        if (Float.isNaN(health) || health <= 0) sp.setHealth(sp.getMaxHealth());

        MinecraftServer server = sp.getServer();
        if (VexorathEntity.hasVexorathBan(server, sp.getUUID())) {
            // The disconnect is deferred to a server task rather than done inside the login event.
            // The early return also leaves any kill flag on disk for a later login.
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

        // The flag file survives restarts, so a death recorded while the player was offline is
        // handled on their next login.
        if (!hasKillFlag(sp)) return;

        UUID killerUUID = readAndDeleteKillFlag(sp);
        if (killerUUID == null) return;

        sp.getServer().execute(() -> {
            ServerPlayer p = sp.getServer().getPlayerList().getPlayer(sp.getUUID());
            if (p == null) return;

            // If the respawn dimension is unset or no longer loaded, this falls back to the
            // overworld. A missing respawn point falls back to that level's shared spawn.
            ServerLevel respawnLevel = null;
            ResourceKey<Level> respawnDim = p.getRespawnDimension();
            if (respawnDim != null)
                respawnLevel = p.getServer().getLevel(respawnDim);
            if (respawnLevel == null)
                respawnLevel = p.getServer().overworld();

            BlockPos respawnPos = p.getRespawnPosition();
            if (respawnPos == null)
                respawnPos = respawnLevel.getSharedSpawnPos();

            // Health is restored before the teleport so the player does not arrive still dead.
            p.setHealth(p.getMaxHealth());
            p.teleportTo(
                    respawnLevel,
                    respawnPos.getX() + 0.5, respawnPos.getY(), respawnPos.getZ() + 0.5,
                    p.getYRot(), p.getXRot()
            );

            ModNetwork.sendDeathLockPacket(p, false);
            ModNetwork.sendChasePacket(p, false);
        });

        discardKillerConvex(sp, killerUUID);
        // This is queued even when the immediate discard above succeeded. A retry that finds no
        // living Convex just counts up to 400 and drops out.
        pendingConvexDiscards.put(killerUUID, 0);
    }

    private static void discardKillerConvex(ServerPlayer sp, java.util.UUID killerUUID) {
        // The server is null when the player is not attached to one, and then nothing is sent or
        // discarded.
        if (sp.getServer() == null) return;

        // Clear chase state first
        ModNetwork.sendChasePacket(sp, false);
        ModNetwork.sendDeathLockPacket(sp, false);

        for (net.minecraft.server.level.ServerLevel level : sp.getServer().getAllLevels()) {
            net.minecraft.world.entity.Entity entity = level.getEntity(killerUUID);
            if (entity instanceof com.jalviren.array.entity.ConvexEntity convex && convex.isAlive()) {
                convex.discard();
                convexSpawnTimes.remove(killerUUID);
                pendingConvexDiscards.remove(killerUUID);
                return;
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        onMimickedPlayerLeft(player.getUUID());
        // Per-player timers are cleared so a rejoin starts with fresh cooldowns rather than
        // resuming old ones.
        algorithmPlayerTimer.remove(player.getUUID());
        axiomPostSpawnCooldown.remove(player.getUUID());
        algorithmReEntryCooldown.remove(player.getUUID());
        DontTurnBackEvent.onPlayerLeft(player);

    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        // Clears client-side chase and death-lock effects that could otherwise persist past death.
        ModNetwork.sendDeathLockPacket(sp, false);
        ModNetwork.sendChasePacket(sp, false);
    }
}
