/*
 * Blocks some actions of non-creative players while they are near a broadcast entity in an active
 * state. Both event handlers skip creative players and then call isPlayerNearActiveBroadcast. That
 * helper searches on the server for live broadcast entities in the talking, error or chasing
 * state. Block placement is cancelled outright. Item use is cancelled only for ender pearls,
 * firework rockets, chorus fruit and elytra, with a red message shown to the player.
 */
package com.jalviren.array.events;

import com.jalviren.array.entity.BroadcastEntity;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.EnderpearlItem;
import net.minecraft.world.item.FireworkRocketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

@EventBusSubscriber(modid = "brokenarray")
public class BroadcastRestrictionHandler {

    /**
     * Always false on the client, so only the server decides. The search box is the player's
     * bounding box grown by 200 blocks on every side, so a broadcast 150 blocks away along each
     * axis still counts.
     */
    private static boolean isPlayerNearActiveBroadcast(Player player) {
        if (player.level().isClientSide()) return false;
        if (!(player.level() instanceof ServerLevel sl)) return false;

        List<BroadcastEntity> nearby = sl.getEntitiesOfClass(
                BroadcastEntity.class,
                player.getBoundingBox().inflate(200.0),
                e -> e.isAlive() && !e.isRemoved()
        );

        // Returns at the first active broadcast. An empty list, or broadcasts only in other
        // states, gives false.
        for (BroadcastEntity broadcast : nearby) {
            int state = broadcast.getBroadcastState();
            // Broadcast states 2, 3 and 4 count as active
            if (state == BroadcastEntity.STATE_TALKING ||
                    state == BroadcastEntity.STATE_ERROR ||
                    state == BroadcastEntity.STATE_CHASING) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prevent block placement near an active broadcast
     */
    @SubscribeEvent
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        // Placements by entities that are not players are never blocked.
        if (!(event.getEntity() instanceof Player player)) return;
        if (player.isCreative()) return;

        if (isPlayerNearActiveBroadcast(player)) {
            event.setCanceled(true);
        }
    }

    /**
     * Prevent ender pearls, elytras, etc. near active broadcast
     */
    @SubscribeEvent
    public static void onItemUse(PlayerInteractEvent.RightClickItem event) {
        Player player = event.getEntity();
        if (player.isCreative()) return;
        if (player.level().isClientSide()) return;

        if (!isPlayerNearActiveBroadcast(player)) return;

        // Only these four items are cancelled; any other item stays usable near an active
        // broadcast.
        Item item = event.getItemStack().getItem();

        if (item instanceof EnderpearlItem ||
                item instanceof FireworkRocketItem ||
                item == Items.CHORUS_FRUIT ||
                item == Items.ELYTRA) {

            event.setCanceled(true);

            // The true flag shows the text above the hotbar rather than in chat.
            if (player instanceof ServerPlayer sp) {
                sp.displayClientMessage(
                        Component.literal("§YYou're not doing that easily...")
                                .withStyle(ChatFormatting.RED),
                        true
                );
            }
        }
    }
}
