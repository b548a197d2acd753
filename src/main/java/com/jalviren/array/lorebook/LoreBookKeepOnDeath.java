package com.jalviren.array.lorebook;

import com.jalviren.array.item.AxiomFragmentItem;
import com.jalviren.array.item.OssusEmberCoreItem;
import com.jalviren.array.network.ModNetwork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Restores soulbound items to the player's inventory on death.
 * Strategy:
 *  On death: walk inventory, pull soulbound items out, keep them in a map and in the player's
 *  saved data.
 *  On respawn (PlayerEvent.Clone with wasDeath=true): restore them.
 *  On login of a player who left dead and is brought back there: restore them.
 * With keepInventory enabled nothing is stashed, since vanilla keeps the items.
 */
public class LoreBookKeepOnDeath {

    // Temporary storage — cleared on respawn or login; a copy is kept in the dead player's
    // persistent data
    private static final Map<UUID, List<ItemStack>> STASHED = new HashMap<>();
    private static final String STASH_KEY = "brokenarray_soulbound_stash";

    /**
     * HIGHEST makes this run before other listeners of this event. Soulbound items leave the
     * inventory before vanilla drops it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (player.level().isClientSide()) return;

        // Stop all chase effects and sounds on death so nothing carries into the respawn
        if (player instanceof ServerPlayer sp) {
            ModNetwork.sendAtlasHudShake(sp, false);
            ModNetwork.sendAtlasWindowShake(sp, false);
            ModNetwork.sendAtlasChasePacket(sp, false);
            ModNetwork.sendAtlasProximityFlash(sp, false);

            // A stop packet only matches its id in the HOSTILE source, so the same sound played
            // under another source keeps playing.
            sp.connection.send(new ClientboundStopSoundPacket(
                    ResourceLocation.fromNamespaceAndPath("brokenarray", "atlas_chasenewshort"),
                    SoundSource.HOSTILE));
            sp.connection.send(new ClientboundStopSoundPacket(
                    ResourceLocation.fromNamespaceAndPath("brokenarray", "atlas_chasenewlong"),
                    SoundSource.HOSTILE));
            sp.connection.send(new ClientboundStopSoundPacket(
                    ResourceLocation.fromNamespaceAndPath("brokenarray", "atlas_chasenewinstant"),
                    SoundSource.HOSTILE));
            ModNetwork.sendNearbyChase(sp, false);
            sp.connection.send(new ClientboundStopSoundPacket(
                    ResourceLocation.fromNamespaceAndPath("brokenarray", "nearby_chase"),
                    SoundSource.HOSTILE));
            ModNetwork.sendVexorathFlash(sp, false);
            ModNetwork.sendVexorathChaseSound(sp, false);
            sp.connection.send(new ClientboundStopSoundPacket(
                    ResourceLocation.fromNamespaceAndPath("brokenarray", "vexorath_endnew"),
                    SoundSource.HOSTILE));
            ModNetwork.sendChasePacket(sp, false);
            ModNetwork.sendDeathLockPacket(sp, false);
            sp.connection.send(new ClientboundStopSoundPacket(
                    ResourceLocation.fromNamespaceAndPath("brokenarray", "convex_chasenewshort"),
                    SoundSource.HOSTILE));
            sp.connection.send(new ClientboundStopSoundPacket(
                    ResourceLocation.fromNamespaceAndPath("brokenarray", "convex_chasenewlong"),
                    SoundSource.HOSTILE));
            ModNetwork.sendBroadcastFlash(sp, 0);
            sp.connection.send(new ClientboundStopSoundPacket(
                    ResourceLocation.fromNamespaceAndPath("brokenarray", "broadcast_chase"),
                    SoundSource.HOSTILE));
            sp.connection.send(new ClientboundStopSoundPacket(
                    ResourceLocation.fromNamespaceAndPath("brokenarray", "ansky_chasenew"),
                    SoundSource.HOSTILE));
        }

        // keepInventory already saves everything server-side
        if (player.level().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) return;

        // The effects above are stopped even with keepInventory on; only the stash needs it to be
        // off.
        Inventory inv = player.getInventory();
        List<ItemStack> saved = new ArrayList<>();

        // getContainerSize covers main, armor and offhand slots, so worn or offhand soulbound
        // items are stashed too.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (!stack.isEmpty() && isSoulbound(stack)) {
                // A copy is kept and the slot emptied, so vanilla does not also drop the item and
                // duplicate it.
                saved.add(stack.copy());
                inv.setItem(i, ItemStack.EMPTY);
            }
        }

        // No entry is made when nothing is soulbound, so the restore handlers return early.
        if (!saved.isEmpty()) {
            STASHED.put(player.getUUID(), saved);
            ListTag list = new ListTag();
            for (ItemStack s : saved) list.add(s.save(player.registryAccess()));
            player.getPersistentData().put(STASH_KEY, list);
        }
    }

    private static List<ItemStack> readStash(Player player) {
        List<ItemStack> out = new ArrayList<>();
        ListTag list = player.getPersistentData().getList(STASH_KEY, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            ItemStack.parse(player.registryAccess(), list.getCompound(i)).ifPresent(out::add);
        }
        return out;
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // Non-death clones, such as leaving the End, keep their inventory and have no stash.
        if (!event.isWasDeath()) return;
        if (event.getEntity().level().isClientSide()) return;

        Player newPlayer = event.getEntity();
        newPlayer.getPersistentData().remove(STASH_KEY);
        // remove makes the restore happen once; onPlayerRespawn then finds nothing.
        List<ItemStack> saved = STASHED.remove(newPlayer.getUUID());
        if (saved == null) saved = readStash(event.getOriginal());
        if (saved == null || saved.isEmpty()) return;

        for (ItemStack stack : saved) {
            // Try to put back in inventory, drop if can't fit
            if (!newPlayer.getInventory().add(stack)) {
                // Fall back to the first empty slot
                for (int i = 0; i < newPlayer.getInventory().getContainerSize(); i++) {
                    if (newPlayer.getInventory().getItem(i).isEmpty()) {
                        newPlayer.getInventory().setItem(i, stack);
                        stack = ItemStack.EMPTY;
                        break;
                    }
                }
                // Still can't fit? Just drop it at spawn
                if (!stack.isEmpty()) {
                    newPlayer.drop(stack, false);
                }
            }
        }
    }

    /**
     * LOWEST runs after ModEvents brings a player saved dead back to life at login. Such a player
     * never respawns, so their stash, saved with them if the server stopped meanwhile, comes back
     * here. A player still dead keeps it for the respawn.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        Player player = event.getEntity();
        if (player.isDeadOrDying() || !player.getPersistentData().contains(STASH_KEY)) return;
        List<ItemStack> saved = STASHED.remove(player.getUUID());
        if (saved == null) saved = readStash(player);
        player.getPersistentData().remove(STASH_KEY);
        for (ItemStack stack : saved) {
            if (!player.getInventory().add(stack)) {
                player.drop(stack, false);
            }
        }
    }

    // Also handle PlayerRespawnEvent as a backup for edge cases
    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // This runs after Clone, so it only restores a stash that Clone did not consume.
        Player player = event.getEntity();
        if (player.level().isClientSide()) return;

        List<ItemStack> saved = STASHED.remove(player.getUUID());
        if (saved == null || saved.isEmpty()) return;

        for (ItemStack stack : saved) {
            // No empty-slot fallback here. Anything add cannot place is dropped.
            if (!player.getInventory().add(stack)) {
                player.drop(stack, false);
            }
        }
    }

    /**
     * Matched by item class, so subclasses of these items are soulbound too.
     */
    private static boolean isSoulbound(ItemStack stack) {
        if (stack.getItem() instanceof LoreBookItem)       return true;
        if (stack.getItem() instanceof AxiomFragmentItem)  return true;
        if (stack.getItem() instanceof OssusEmberCoreItem) return true;
        return false;
    }
}
