/*
 * Records which block positions in a level were placed by players and persists them per level.
 * Each ServerLevel has its own instance under DATA_NAME, fetched or created by get. The place
 * event adds a position when the placing entity is a player, and the break event removes it
 * whoever breaks the block. isPlayerPlaced answers lookups. Positions are stored as packed longs
 * from BlockPos.asLong in a HashSet. save and the loader in factory() convert them to and from a
 * list of long tags.
 */
package com.jalviren.array.world;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Tracks blocks that players have placed.
 * Uses NeoForge SavedData to persist per level.
 */
@EventBusSubscriber(modid = "brokenarray")
public class PlayerPlacedBlocksTracker extends SavedData {

    private static final String DATA_NAME = "BrokenArrayPlayerPlacedBlocks";
    private static final String KEY = "Positions";

    /**
     * Packed longs keep one entry per block; placing again at the same position cannot create a
     * duplicate.
     */
    private final Set<Long> placedPositions = new HashSet<>();

    // ── Factory ───────────────────────────────────────────────────────────────

    public static SavedData.Factory<PlayerPlacedBlocksTracker> factory() {
        return new SavedData.Factory<>(
                PlayerPlacedBlocksTracker::new,
                (tag, provider) -> {
                    PlayerPlacedBlocksTracker d = new PlayerPlacedBlocksTracker();
                    // Tag type 4 is the NBT long type; getList returns an empty list when the key
                    // is missing or holds another type, so the set then loads empty.
                    net.minecraft.nbt.ListTag list = tag.getList(KEY, 4); // 4 = LONG
                    for (int i = 0; i < list.size(); i++) {
                        d.placedPositions.add(((LongTag) list.get(i)).getAsLong());
                    }
                    return d;
                },
                null
        );
    }

    // ── State ─────────────────────────────────────────────────────────────────

    public boolean isPlayerPlaced(BlockPos pos) {
        return placedPositions.contains(pos.asLong());
    }

    public void markPlaced(BlockPos pos) {
        // add returns false for a position already present, so re-marking does not trigger a save.
        if (placedPositions.add(pos.asLong())) setDirty();
    }

    public void unmarkPlaced(BlockPos pos) {
        // Removing an untracked position returns false and leaves the data clean.
        if (placedPositions.remove(pos.asLong())) setDirty();
    }

    // ── Serialization ─────────────────────────────────────────────────────────

    @Override
    public net.minecraft.nbt.CompoundTag save(net.minecraft.nbt.CompoundTag tag, HolderLookup.Provider provider) {
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (long l : placedPositions) {
            list.add(net.minecraft.nbt.LongTag.valueOf(l));
        }
        tag.put(KEY, list);
        return tag;
    }

    // ── Static Helpers ────────────────────────────────────────────────────────

    public static PlayerPlacedBlocksTracker get(ServerLevel level) {
        // The first call in a level creates an empty tracker; later calls return the same stored
        // instance.
        return level.getDataStorage().computeIfAbsent(factory(), DATA_NAME);
    }

    // ── Events ────────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        // Only players count; blocks placed by other entities are not tracked.
        if (!(event.getEntity() instanceof Player)) return;
        if (!(event.getLevel() instanceof ServerLevel sl)) return;
        get(sl).markPlaced(event.getPos());
    }

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        // Breaking removes the entry whoever breaks the block, so a position placed again later
        // counts as new.
        if (!(event.getLevel() instanceof ServerLevel sl)) return;
        get(sl).unmarkPlaced(event.getPos());
    }
}
