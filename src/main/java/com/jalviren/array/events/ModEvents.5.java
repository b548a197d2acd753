package com.jalviren.array.events;
import com.jalviren.array.entity.AxiomEntity;
import com.jalviren.array.entity.ModEntities;
import com.jalviren.array.entity.ObsoleteEntity;
import com.jalviren.array.entity.ZeroBZeroEntity;
import com.jalviren.array.item.AxiomFragmentItem;
import com.jalviren.array.item.DivineCrownItem;
import com.jalviren.array.item.ObsoleteFragmentItem;
import com.jalviren.array.item.ReaperScytheItem;
import com.jalviren.array.lorebook.LoreBookItem;
import com.jalviren.array.world.AlgorithmDimension;
import com.jalviren.array.world.ObsoleteDimension;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Static NeoForge event handlers for the algorithm and obsolete dimensions and for items kept
 * across death. All state lives in static in-memory maps keyed by player UUID, so it is shared by
 * every level and cleared when the server stops.
 */
public class ModEvents {

    /**
     * ALGORITHM and ALGORITHM_DIM hold the same key. tickZeroBZero uses the first name and the
     * dimension-change handler uses the second.
     */
    private static final ResourceKey<Level> ALGORITHM   = AlgorithmDimension.ALGORITHM_DIM;
    private static final ResourceKey<Level> ALGORITHM_DIM   = AlgorithmDimension.ALGORITHM_DIM;

    /**
     * These two values are global, not per player. The counter is reset only on the first entry
     * into the obsolete dimension after the server starts.
     */
    private static int obsoletePlayerSpawnTickCounter = 0;
    private static boolean obsoleteTimerStarted = false;

    /**
     * These caches are valid only within one tickEntitySpawns call. They are refreshed at its
     * start and cleared at its end.
     */
    private static final Map<Class<?>, Boolean> atlasExistsCache = new HashMap<>();
    private static final Map<UUID,     Boolean> villageCache     = new HashMap<>();

    //   AxiomEntity spawn system
    private static final Map<UUID, Integer> algorithmPlayerTimer = new HashMap<>();
    private static final Map<UUID, Integer> axiomPostSpawnCooldown = new HashMap<>();
    /**
     * Holds the game time at which a player last left algorithm_dim. The next entry reads and
     * removes it, so each exit is counted once.
     */
    private static final Map<UUID, Long>    algorithmReEntryCooldown = new HashMap<>();

    //   AxiomFragment keep on death
    private static final Map<UUID, ItemStack> axiomFragmentBackup = new HashMap<>();
    //  LoreBookItem keep on death/respawn/login
    private static final Map<UUID, ItemStack> loreBookBackup = new HashMap<>();

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer)) return;
        
    }

    // ═════════════════════════════════════════════════════════════════════
    // Axiom Fragment keep on death
    // ═════════════════════════════════════════════════════════════════════

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerDeathAxiomFragment(LivingDeathEvent event) {
        // This runs at HIGHEST priority and empties the slot, so the item is gone before drops are
        // collected. Only the first matching stack is saved. A second death before restoring
        // overwrites the saved copy.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Thu hồi AxiomFragment vào map để drop = rỗng
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.getItem() instanceof AxiomFragmentItem) {
                axiomFragmentBackup.put(player.getUUID(), stack.copy());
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
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Tìm và lưu LoreBookItem trước khi inventory bị clear khi chết
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.getItem() instanceof LoreBookItem) {
                loreBookBackup.put(player.getUUID(), stack.copy());
                player.getInventory().setItem(i, ItemStack.EMPTY);
                break;
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerRespawnRestoreLoreBook(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The backup is removed before the checks. If the player already holds a lore book, the
        // saved copy is dropped, not kept for later.
        ItemStack backup = loreBookBackup.remove(player.getUUID());
        if (backup == null || backup.isEmpty()) return;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (player.getInventory().getItem(i).getItem() instanceof LoreBookItem) return;
        }
        // add returns false when the stack does not fit. Slot 40 is the offhand slot in the
        // vanilla inventory layout.
        if (!player.getInventory().add(backup)) {
            player.getInventory().setItem(40, backup);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerLoginRestoreLoreBook(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The login path covers a player who disconnects between dying and respawning. It only
        // works while the server keeps running, because the map is not saved.
        ItemStack backup = loreBookBackup.remove(player.getUUID());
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

        if (event.getTo().equals(ALGORITHM_DIM)) {
            // Player just entered algorithm_dim
            // Force daytime immediately
            enforceAlgorithmDaytime(player.serverLevel());
            
            // A missing entry means no exit was recorded, so the timer starts at 0.
            Long leftAt = algorithmReEntryCooldown.remove(player.getUUID());
            if (leftAt != null) {
                long serverTime = getServerGameTime(player.getServer());
                // The timer only gets a head start when the player re-enters 3000 to 6000 ticks
                // after leaving. For example, elapsed 4000 gives remaining 2000 and a timer of
                // 1000. Elapsed 1000 gives 3000 - 5000, which clamps to 0. Elapsed 7000 gives a
                // negative remaining, so the timer is 0.
                long elapsed = serverTime - leftAt;
                long remaining = 6000L - elapsed;
                algorithmPlayerTimer.put(player.getUUID(),
                        remaining > 0 ? Math.max(0, (int) (3000L - remaining)) : 0);
            } else {
                algorithmPlayerTimer.put(player.getUUID(), 0);
            }
        }

        if (event.getFrom().equals(ALGORITHM_DIM)) {
            // Player left algorithm_dim
            algorithmPlayerTimer.remove(player.getUUID());
            axiomPostSpawnCooldown.remove(player.getUUID());
            // Stores the exit time read by the re-entry calculation above.
            algorithmReEntryCooldown.put(player.getUUID(),
                    getServerGameTime(player.getServer()));

            // Remove AxiomEntity khi không còn player nào trong algorithm_dim
            ServerLevel algLevel = player.getServer().getLevel(ALGORITHM_DIM);
            // Discards AxiomEntity only once the dimension has no players left. It only reaches
            // entities inside x/z ±1000 and y -64..320.
            if (algLevel != null && algLevel.players().isEmpty()) {
                algLevel.getEntitiesOfClass(AxiomEntity.class,
                        new AABB(-1000, -64, -1000, 1000, 320, 1000),
                        e -> e.isAlive() && !e.isRemoved())
                    .forEach(Entity::discard);
            }
        }
        
        // Every player entering the obsolete dimension triggers the callback. Only the first entry
        // starts the timer.
        if (event.getTo().equals(ObsoleteDimension.OBSOLETE_DIM)) {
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
                // The scan covers x/z ±10000 and y 0..384. ObsoleteEntity outside that box is not
                // notified.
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

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerDeathDivineCrown(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Tìm và lưu Divine Crown trước khi inventory bị clear
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.getItem() instanceof DivineCrownItem) {
                divineCrownBackup.put(player.getUUID(), stack.copy());
                player.getInventory().setItem(i, ItemStack.EMPTY);
                break;
            }
        }
    }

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
        ItemStack backup = divineCrownBackup.remove(player.getUUID());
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
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The saved fragment is removed here on respawn, so the login handler finds nothing
        // afterwards.
        ItemStack backup = axiomFragmentBackup.remove(player.getUUID());
        if (backup == null || backup.isEmpty()) return;
        if (!player.getInventory().add(backup)) {
            player.getInventory().setItem(40, backup);
        }
    }

    // Khi player login: restore fragment từ backup
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerLoginRestoreFragment(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ItemStack backup = axiomFragmentBackup.remove(player.getUUID());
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

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerDeathReaperScythe(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.getItem() instanceof ReaperScytheItem) {
                reaperScytheBackup.put(player.getUUID(), stack.copy());
                player.getInventory().setItem(i, ItemStack.EMPTY);
                break;
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerRespawnRestoreReaperScythe(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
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
        ItemStack backup = reaperScytheBackup.remove(player.getUUID());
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

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerDeathObsoleteFragment(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.getItem() instanceof ObsoleteFragmentItem) {
                obsoleteFragmentBackup.put(player.getUUID(), stack.copy());
                player.getInventory().setItem(i, ItemStack.EMPTY);
                break;
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerRespawnRestoreObsoleteFragment(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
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
        ItemStack backup = obsoleteFragmentBackup.remove(player.getUUID());
        if (backup == null || backup.isEmpty()) return;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (player.getInventory().getItem(i).getItem()
                    instanceof ObsoleteFragmentItem) return;
        }
        if (!player.getInventory().add(backup)) player.getInventory().setItem(40, backup);
    }

    /**
     * Only the Overworld is handled here, and only for players who are neither creative nor
     * spectator.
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
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        // Returns early when getServer() is null, because the loop needs the server's level list.
        if (sp.getServer() == null) return;
        // Duyệt tất cả ObsoleteEntity trong mọi level và xóa player khỏi boss bar
        for (ServerLevel level : sp.getServer().getAllLevels()) {
            // Every level is scanned, including the one just left. x/z spans ±30,000,000 but y
            // only spans -64..320.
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

    /**
     * Makes at most one spawn attempt per tick, in ALGORITHM and only when a player passes
     * getEligible.
     */
    private static void tickZeroBZero(MinecraftServer server) {
        for (ServerLevel level : server.getAllLevels()) {
            if (!level.dimension().equals(ALGORITHM)) continue;
            if (level.players().isEmpty()) continue;

            List<ServerPlayer> eligible = getEligible(level);
            if (eligible.isEmpty()) continue;

            // Picks one eligible player at random, so spawns spread across players over time.
            ServerPlayer target = eligible.get(level.getRandom().nextInt(eligible.size()));
            trySpawnZeroBZeroAlgorithm(level, target);
        }
    }

    private static void trySpawnZeroBZeroAlgorithm(ServerLevel level, ServerPlayer player) {
        long count = level.getEntitiesOfClass(
                ZeroBZeroEntity.class, playerScanBox(player),
                e -> e.isAlive() && !e.isRemoved()).size();
        // Stops once 35 live ZeroBZero are inside the target's scan box.
        if (count >= 35) return;

        // The candidate lies 20 to 79 blocks from the player horizontally.
        BlockPos pos = findAlgorithmDimSpawnPos(level, player, 20, 80);
        if (pos == null) return;

        ZeroBZeroEntity entity = ModEntities.ZERO_B_ZERO.get().create(level);
        if (entity == null) return;

        // Adds +0.5 to stand the entity at the block centre, and gives it a random yaw.
        entity.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5,
                level.getRandom().nextFloat() * 360F, 0F);
        // Persistence keeps the entity from being removed by normal despawning.
        entity.setPersistenceRequired();
        level.addFreshEntity(entity);
        System.out.println("[BrokenArray] Spawned ZeroBZero at "
                + pos.getX() + ", " + pos.getY() + ", " + pos.getZ());

        //  Phát cavesound cho mọi player trong algorithm dim
        for (ServerPlayer p : level.players()) {
            playCaveSoundForPlayer(level, p);
        }
    }

    /**
     * Makes up to 10 random tries and returns the feet position of the first spot found, or null.
     * A spot needs a solid floor, air at the feet and head, and no fluid at the feet.
     */
    private static BlockPos findAlgorithmDimSpawnPos(ServerLevel level, ServerPlayer player,
                                                      int minDist, int maxDist) {
        for (int attempt = 0; attempt < 10; attempt++) {
            double angle = level.getRandom().nextDouble() * 2 * Math.PI;
            // Math.max(1, …) keeps the bound passed to nextInt at 1 or more. With 20 and 80 the
            // distance is 20..79.
            double dist  = minDist + level.getRandom().nextInt(Math.max(1, maxDist - minDist));
            int x = (int)(player.getX() + Math.cos(angle) * dist);
            int z = (int)(player.getZ() + Math.sin(angle) * dist);

            // The int cast truncates toward zero, which can pull the point inside minDist. For
            // example, a player at x 0.9 with distance 20 lands at x 20, only 19.1 away, so that
            // try is skipped.
            double distSq = (x - player.getX()) * (x - player.getX())
                          + (z - player.getZ()) * (z - player.getZ());
            if (distSq < (double) minDist * minDist) continue;

            // The column is scanned downward from player Y+10, capped at 250, to just above
            // max(-60, Y-20). For a player at Y 64 this checks feet heights 74 down to 45.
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

    /**
     * Works like findAlgorithmDimSpawnPos with a fixed ring of 60 to 70 blocks from the player.
     */
    private static BlockPos findAlgorithmPackSpawnPos(ServerLevel level, ServerPlayer player) {
        for (int attempt = 0; attempt < 10; attempt++) {
            double angle = level.getRandom().nextDouble() * 2 * Math.PI;
            double dist  = 65.0 + level.getRandom().nextDouble() * 10.0 - 5.0; // 60–70 blocks
            int x = (int)(player.getX() + Math.cos(angle) * dist);
            int z = (int)(player.getZ() + Math.sin(angle) * dist);

            // Must be at least 60 blocks from player
            double distSq = (x - player.getX()) * (x - player.getX())
                          + (z - player.getZ()) * (z - player.getZ());
            // Truncating to int can bring the point under 60 blocks, so that try is skipped.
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

}
