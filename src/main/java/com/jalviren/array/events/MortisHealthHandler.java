package com.jalviren.array.events;

import com.jalviren.array.entity.MortisEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Restores player max health whenever:
 *   1) They respawn
 *   2) They drink milk
 *   3) They log in and have leftover Mortis damage
 *   4) They log out
 */

@EventBusSubscriber(modid = "brokenarray")
public class MortisHealthHandler {

    /**
     * Respawn = damage is gone. Restore immediately.
     */
    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Any Mortis damage is cleared as soon as the player respawns.
        if (event.getEntity() instanceof ServerPlayer player) {
            MortisEntity.restorePlayerExternally(player);
        }
    }

    /**
     * Player logs in after quitting during Mortis damage. Restore damage so
     * they don't stay at reduced max HP permanently.
     */
    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            MortisEntity.restorePlayerExternally(player);
            // After restorePlayerExternally, a base max health still in [2, 20) is reset to 20,
            // but only if no Mortis entity exists in any level.
            AttributeInstance attr =
                    player.getAttribute(
                            Attributes.MAX_HEALTH);
            if (attr == null) return;
            double base = attr.getBaseValue();
            // A base value below 20 at login indicates left-over Mortis damage
            // unless the player legitimately modified their health attribute.
            if (base >= 2.0 && base < 20.0) {
                // Only reset if no Mortis entity is alive in any level
                boolean noMortisAlive = true;
                // Walks every entity in every level, so the cost grows with the total entity
                // count.
                for (ServerLevel lvl :
                        player.getServer().getAllLevels()) {
                    for (Entity e : lvl.getEntities().getAll()) {
                        if (e instanceof MortisEntity m && !m.isRemoved()) {
                            noMortisAlive = false;
                            break;
                        }
                    }
                    if (!noMortisAlive) break;
                }
                if (noMortisAlive) {
                    attr.setBaseValue(20.0);
                    System.out.println("[BrokenArray] Restored "
                            + player.getName().getString()
                            + "'s max HP from " + base + " to 20.0 (no active Mortis)");
                }
            }
        }
    }

    /** Player logs out while damaged. Restore them so they don't come back at reduced HP. */
    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            MortisEntity.restorePlayerExternally(player);
        }
    }

    /**
     * Cleanup handler for old worlds that still have permanent damage.
     * If a player has max HP in [12, 20) at login and no Mortis is alive, restore them.
     */
    @SubscribeEvent
    public static void onPlayerLoginRestoreOldDamage(PlayerEvent.PlayerLoggedInEvent event) {
        // Listens to the same login event as onPlayerLogin and resets [12, 20) to 20 only when
        // no Mortis entity is alive in any level, matching the check above. Values below 12 are
        // left alone here.
        if (event.getEntity() instanceof ServerPlayer player) {
            AttributeInstance attr =
                    player.getAttribute(Attributes.MAX_HEALTH);
            if (attr == null) return;
            double base = attr.getBaseValue();
            if (base >= 12.0 && base < 20.0 && !isAnyMortisAlive(player)) {
                attr.setBaseValue(20.0);
                System.out.println("[BrokenArray] Restored "
                        + player.getName().getString()
                        + "'s max HP from " + base + " to 20.0 (Mortis cleanup)");
            }
        }
    }

    private static boolean isAnyMortisAlive(ServerPlayer player) {
        for (ServerLevel lvl : player.getServer().getAllLevels()) {
            for (Entity e : lvl.getEntities().getAll()) {
                if (e instanceof MortisEntity m && !m.isRemoved()) return true;
            }
        }
        return false;
    }

    /** Player finishes using an item. If it's milk, restore. */
    @SubscribeEvent
    public static void onPlayerFinishUsingItem(LivingEntityUseItemEvent.Finish event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ItemStack stack = event.getItem();
            // Fires only once the milk bucket has been fully drunk, not when use starts.
            if (stack.is(Items.MILK_BUCKET)) {
                MortisEntity.restorePlayerExternally(player);
            }
        }
    }
}
