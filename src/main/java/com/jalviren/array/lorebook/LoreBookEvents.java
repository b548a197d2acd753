package com.jalviren.array.lorebook;

import com.jalviren.array.entity.AnskyEntity;
import com.jalviren.array.entity.AtlasEntity;
import com.jalviren.array.entity.AtlasStalkerEntity;
import com.jalviren.array.entity.AxiomEXEntity;
import com.jalviren.array.entity.AxiomEntity;
import com.jalviren.array.entity.BroadcastEntity;
import com.jalviren.array.entity.ConvexEntity;
import com.jalviren.array.entity.ExecVoidEntity;
import com.jalviren.array.entity.FrequencyEntity;
import com.jalviren.array.entity.GalgalimEntity;
import com.jalviren.array.entity.HazelEntity;
import com.jalviren.array.entity.KernelEntity;
import com.jalviren.array.entity.MortisEntity;
import com.jalviren.array.entity.NearbyEntity;
import com.jalviren.array.entity.ObsoleteEntity;
import com.jalviren.array.entity.OssusEntity;
import com.jalviren.array.entity.PackEntity;
import com.jalviren.array.entity.ReinforcedOssusEntity;
import com.jalviren.array.entity.StaticEntity;
import com.jalviren.array.entity.StellanEntity;
import com.jalviren.array.entity.TenebrisEntity;
import com.jalviren.array.entity.TrueAtlasEntity;
import com.jalviren.array.entity.TrueConvexEntity;
import com.jalviren.array.entity.VexorathEntity;
import com.jalviren.array.entity.XerathosEntity;
import com.jalviren.array.entity.ZeroBZeroEntity;
import com.jalviren.array.entity.hostile.AtlasCreeperEntity;
import com.jalviren.array.entity.hostile.AtlasHostileBase;
import com.jalviren.array.entity.hostile.AtlasSkeletonEntity;
import com.jalviren.array.entity.hostile.AtlasZombieEntity;
import com.jalviren.array.entity.passive.AtlasCowEntity;
import com.jalviren.array.entity.passive.AtlasFakePlayerEntity;
import com.jalviren.array.entity.passive.AtlasHorseEntity;
import com.jalviren.array.entity.passive.AtlasPigEntity;
import com.jalviren.array.entity.passive.AtlasSheepEntity;
import com.jalviren.array.entity.passive.AtlasVillagerEntity;
import com.jalviren.array.lorebook.network.SyncLoreBookPacket;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side unlock logic for the lore book system.
 *
 * Proximity unlock:
 *   Every 40 ticks (2 seconds), checks all entities within PROXIMITY_RANGE
 *   blocks of each player. If an entity maps to a known entry ID, it is
 *   unlocked for that player.
 *
 * Attack unlock:
 *   When a player is damaged by a recognized entity, its entry is unlocked.
 *
 * The book itself is given once on first login.
 */
@EventBusSubscriber(modid = "brokenarray")
public class LoreBookEvents {

    /**
     * Added to every side of the player's bounding box, so the scan is a box and not a sphere: 24
     * blocks each way, with the corners farther than 24.
     */
    private static final double PROXIMITY_RANGE = 24.0;
    /**
     * 40 ticks is 2 seconds at the normal 20 ticks per second.
     */
    private static final int    CHECK_INTERVAL  = 40; // ticks between proximity scans

    // -------------------------------------------------------------------------
    // Login - book delivery and sync
    // -------------------------------------------------------------------------

    /**
     * Gives the lore book exactly once on first join, tracked per player UUID
     * in LoreBookSavedData, then syncs the player's unlocked entries.
     */
    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Saved data and packet sending both need a server player.
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;

        LoreBookSavedData data = LoreBookSavedData.get(sp.getServer());

        // Returning here also skips the unlock sync below, not just the book.
        if (!LoreBookMod.LORE_BOOK.isBound()) return;
        // First join only — write to saved data immediately on give
        if (!data.hasReceivedBook(sp.getUUID())) {
            sp.getInventory().add(
                    new ItemStack(LoreBookMod.LORE_BOOK.get())
            );
            // Marked straight after giving, so the book is not given again on later logins.
            data.markBookGiven(sp.getUUID());
        }

        // Sync unlock state regardless
        PacketDistributor.sendToPlayer(sp,
                new SyncLoreBookPacket(data.getUnlocked(sp.getUUID()))
        );
    }

    // -------------------------------------------------------------------------
    // Player tick — proximity unlock
    // -------------------------------------------------------------------------

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        if (sp.level().isClientSide()) return;

        // Only scan every CHECK_INTERVAL ticks to avoid per-tick entity queries
        if (sp.tickCount % CHECK_INTERVAL != 0) return;

        // Only entities that map to a lore entry are returned
        var nearby = sp.level().getEntities(
                sp,
                sp.getBoundingBox().inflate(PROXIMITY_RANGE),
                e -> resolveEntityId(e) != null
        );

        // The id is resolved again because the result list holds only the entities.
        for (Entity entity : nearby) {
            String id = resolveEntityId(entity);
            if (id == null) continue;
            // Each entity nearby calls unlock, but an entry that is already unlocked sends no
            // packet.
            unlock(sp, id);
        }
    }

    // -------------------------------------------------------------------------
    // Player hurt - direct attack unlock
    // -------------------------------------------------------------------------

    @SubscribeEvent
    public static void onPlayerHurt(LivingDamageEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;

        // The entity credited with the damage, such as the shooter of a projectile. It is null for
        // damage from the environment.
        Entity attacker = event.getSource().getEntity();
        if (attacker == null) return;

        // The same state rules apply as for proximity, so an Atlas that is not chasing unlocks
        // nothing by hitting.
        String id = resolveEntityId(attacker);
        if (id != null) {
            unlock(sp, id);
        }
    }

    // -------------------------------------------------------------------------
    // Unlock helper
    // -------------------------------------------------------------------------

    /**
     * Unlocks an entry for a player if it is a valid registered entry ID,
     * and syncs the updated set to that client when something changed.
     *
     * Checks LoreBookRegistry.exists() before touching saved data so
     * unknown entry IDs are never stored.
     */
    public static void unlock(ServerPlayer player, String entryId) {
        // Unknown ids return before saved data is read or written.
        if (!LoreBookRegistry.exists(entryId)) return;

        LoreBookSavedData data = LoreBookSavedData.get(player.getServer());
        boolean changed = data.unlock(player.getUUID(), entryId);

        // Sends the whole unlocked set, not just the new id, so the client replaces its copy.
        if (changed) {
            PacketDistributor.sendToPlayer(player,
                    new SyncLoreBookPacket(data.getUnlocked(player.getUUID()))
            );
        }
    }

    // -------------------------------------------------------------------------
    // Entity -> entry ID resolution
    // -------------------------------------------------------------------------

    /**
     * Maps an entity to its lore entry ID, or null if there is none.
     */
    public static String resolveEntityId(Entity entity) {
        // The first matching instanceof wins. If a class here extends one checked earlier, the
        // earlier branch decides and the later line is never reached.
        if (entity instanceof StellanEntity)    return "stellan";
        if (entity instanceof GalgalimEntity)   return "galgalim";

        // entities that only count while in an active state
        if (entity instanceof TenebrisEntity t) {
            // Counts only when the renderer state is neither 0 nor 1.
            return t.getStateForRenderer() != TenebrisEntity.STATE_ROOTED
                    && t.getStateForRenderer() != TenebrisEntity.STATE_EMERGE_PAUSE ? "tenebris" : null;
        }
        if (entity instanceof KernelEntity)     return "kernel";

        if (entity instanceof AtlasEntity a) {
            // Counts only while chasing.
            return a.isCurrentlyChasingForRenderer() ? "atlas" : null;
        }
        if (entity instanceof AtlasStalkerEntity s) {
            // A stalker in state 1 unlocks the shared "atlas" entry. Every other state gives null.
            return s.getStateForRenderer() != AtlasStalkerEntity.STATE_TWITCH ? null : "atlas";
        }

        if (entity instanceof AnskyEntity)      return "ansky";
        if (entity instanceof AxiomEntity)      return "axiom";

        // Counts only while chasing.
        if (entity instanceof ConvexEntity c) {
            return c.isCurrentlyChasingForRenderer() ? "convex" : null;
        }

        if (entity instanceof FrequencyEntity)  return "frequency";
        if (entity instanceof VexorathEntity)   return "vexorath";
        if (entity instanceof ZeroBZeroEntity)  return "zerobzero";
        if (entity instanceof BroadcastEntity)  return "broadcast";
        if (entity instanceof NearbyEntity)     return "nearby";
        if (entity instanceof PackEntity)           return "pack";
        if (entity instanceof HazelEntity)          return "hazel";
        if (entity instanceof OssusEntity)          return "ossus";
        if (entity instanceof MortisEntity)         return "mortis";
        if (entity instanceof ObsoleteEntity)       return "obsolete";
        if (entity instanceof ExecVoidEntity)       return "execvoid";
        if (entity instanceof StaticEntity)         return "static";

        // vanilla-replacement entities have no entry of their own
        if (entity instanceof AtlasCreeperEntity)     return null;
        if (entity instanceof AtlasSkeletonEntity)    return null;
        if (entity instanceof AtlasZombieEntity)      return null;
        if (entity instanceof AtlasCowEntity)         return null;
        if (entity instanceof AtlasSheepEntity)       return null;
        if (entity instanceof AtlasPigEntity)         return null;
        if (entity instanceof AtlasVillagerEntity)    return null;
        if (entity instanceof AtlasHorseEntity)       return null;
        if (entity instanceof AtlasHostileBase)       return null;

        // Checked after the null block, so a type here that extends any class above never resolves
        // to its own id.
        if (entity instanceof TrueConvexEntity)         return "true_convex";
        if (entity instanceof TrueAtlasEntity)          return "true_atlas";
        if (entity instanceof ReinforcedOssusEntity)   return "reinforcedossus";
        if (entity instanceof AxiomEXEntity)   return "axiom_ex";
        if (entity instanceof XerathosEntity)   return "xerathos";
        if (entity instanceof AtlasFakePlayerEntity)  return "fake_player";
        return null;
    }
}
