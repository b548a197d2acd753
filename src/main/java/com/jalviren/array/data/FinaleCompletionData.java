/*
 * Stores one persisted flag recording whether the finale has been completed. The flag is attached
 * to the overworld's data storage, so every dimension reads the same value. get loads the flag
 * from the save or creates it with false, and setCompleted changes it and marks it for saving.
 */
package com.jalviren.array.data;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * フィナーレクリア状態を保持するワールドセーブデータ
 */
public class FinaleCompletionData extends SavedData {

    private static final String DATA_NAME = "broken_array_finale_completion";

    private boolean completed = false;

    public FinaleCompletionData() {}

    /**
     * A tag without the "completed" key reads as false, matching a fresh instance.
     */
    public FinaleCompletionData(CompoundTag tag, HolderLookup.Provider provider) {
        this.completed = tag.getBoolean("completed");
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        tag.putBoolean("completed", completed);
        return tag;
    }

    public boolean isCompleted() {
        return completed;
    }

    /**
     * setDirty is needed for the storage to write the new value; without it, the change could be
     * lost on save.
     */
    public void setCompleted(boolean completed) {
        this.completed = completed;
        setDirty();
    }

    public static FinaleCompletionData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(
                        FinaleCompletionData::new,
                        FinaleCompletionData::new
                ),
                DATA_NAME
        );
    }
}
