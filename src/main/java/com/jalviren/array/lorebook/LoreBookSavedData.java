/*
 * Stores each player's unlocked lore-entry ids as world save data, keyed by the player's UUID
 * string. get fetches the single instance from the overworld's data storage, reading it with load
 * when it exists on disk and creating an empty one otherwise. unlock and markBookGiven add ids to
 * the player's set and call setDirty only when the set changed, which is what makes the game write
 * the data back through save. The book-given flag lives in the same per-player set as a marker id.
 */
package com.jalviren.array.lorebook;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public class LoreBookSavedData extends SavedData {

    /**
     * This is the name the data is stored under in the world's data storage.
     */
    private static final String DATA_NAME = "lorebook_progress";

    private final Map<String, Set<String>> playerData = new HashMap<>();

    /**
     * The overworld's storage is always used, so every dimension shares one instance of this
     * progress data.
     */
    public static LoreBookSavedData get(MinecraftServer server) {
        return server.overworld().getDataStorage()
                .computeIfAbsent(
                        new SavedData.Factory<>(
                                LoreBookSavedData::new,
                                LoreBookSavedData::load,
                                null
                        ),
                        DATA_NAME
                );
    }

    private static LoreBookSavedData load(CompoundTag tag, HolderLookup.Provider provider) {
        LoreBookSavedData data = new LoreBookSavedData();
        // If "Players" is missing, getCompound returns an empty compound, so a new or empty file
        // loads with no players.
        CompoundTag players = tag.getCompound("Players");
        for (String uuidStr : players.getAllKeys()) {
            Set<String> unlocked = new HashSet<>();
            // Asking for string elements means a stored list of another element type comes back
            // empty, and that player then loads with nothing unlocked.
            ListTag list = players.getList(uuidStr, Tag.TAG_STRING);
            for (Tag t : list) {
                unlocked.add(t.getAsString());
            }
            data.playerData.put(uuidStr, unlocked);
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        // The whole "Players" compound is rebuilt from memory on each save, with one list of id
        // strings per UUID key.
        CompoundTag players = new CompoundTag();
        for (Map.Entry<String, Set<String>> entry : playerData.entrySet()) {
            ListTag list = new ListTag();
            for (String id : entry.getValue()) {
                list.add(StringTag.valueOf(id));
            }
            players.put(entry.getKey(), list);
        }
        tag.put("Players", players);
        return tag;
    }

    public Set<String> getUnlocked(UUID playerUUID) {
        // Unknown players get an empty immutable set. For known players the stored set itself is
        // returned, so changes made through it are not marked dirty.
        return playerData.getOrDefault(playerUUID.toString(), Collections.emptySet());
    }

    public boolean unlock(UUID playerUUID, String entryId) {
        // The set is created on a player's first unlock. add returns false for an id that is
        // already present, so a repeated unlock returns false and does not mark the data dirty.
        Set<String> set = playerData.computeIfAbsent(playerUUID.toString(), k -> new HashSet<>());
        boolean changed = set.add(entryId);
        if (changed) setDirty();
        return changed;
    }

    public boolean isUnlocked(UUID playerUUID, String entryId) {
        return getUnlocked(playerUUID).contains(entryId);
    }

    // The book-given flag is stored as a marker id alongside the unlocked entries.
    public boolean hasReceivedBook(UUID playerUUID) {
        // The marker sits in the same set that getUnlocked returns, so code iterating unlocked ids
        // will also see "__book_given__".
        return getUnlocked(playerUUID).contains("__book_given__");
    }

    public void markBookGiven(UUID playerUUID) {
        Set<String> set = playerData.computeIfAbsent(playerUUID.toString(), k -> new HashSet<>());
        // setDirty runs only the first time the marker is added, so later calls do not cause extra
        // saves.
        if (set.add("__book_given__")) setDirty();
    }
}
