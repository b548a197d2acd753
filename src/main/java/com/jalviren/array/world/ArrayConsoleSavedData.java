/*
 * Keeps two world-wide unlock flags and saves them with the world. get() loads the instance from
 * the overworld's data storage or creates one, and each setter marks it dirty so the game writes
 * it back through save().
 */
package com.jalviren.array.world;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public class ArrayConsoleSavedData extends SavedData {

    /**
     * File name in the world's data folder; changing it makes existing worlds start with both
     * flags false.
     */
    private static final String DATA_NAME = "broken_array_console_data";

    // General unlock flag
    private boolean unlocked = false;

    // Whether the console has been unlocked
    private boolean consoleUnlocked = false;

    // ----------------------------------------------------------------
    // Persistence
    // ----------------------------------------------------------------

    public static ArrayConsoleSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        ArrayConsoleSavedData data = new ArrayConsoleSavedData();
        // A missing key reads as false, so data without these keys loads with both flags locked.
        data.unlocked = tag.getBoolean("Unlocked");
        data.consoleUnlocked = tag.getBoolean("ConsoleUnlocked");
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putBoolean("Unlocked", unlocked);
        tag.putBoolean("ConsoleUnlocked", consoleUnlocked);
        return tag;
    }

    // ----------------------------------------------------------------
    // Accessors
    // ----------------------------------------------------------------

    public boolean isUnlocked() {
        return unlocked;
    }

    public void setUnlocked(boolean unlocked) {
        this.unlocked = unlocked;
        // Without setDirty the change stays in memory and is not written at the next save.
        this.setDirty();
    }

    public boolean isConsoleUnlocked() {
        return consoleUnlocked;
    }

    public void setConsoleUnlocked(boolean consoleUnlocked) {
        this.consoleUnlocked = consoleUnlocked;
        this.setDirty();
    }

    // ----------------------------------------------------------------
    // Retrieval
    // ----------------------------------------------------------------

    public static ArrayConsoleSavedData get(ServerLevel level) {
        // Always uses the overworld's storage, whatever level is passed in, so every dimension
        // shares one instance. The null data-fixer type means no conversion runs on load.
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(
                        ArrayConsoleSavedData::new,
                        ArrayConsoleSavedData::load,
                        null
                ),
                DATA_NAME
        );
    }
}
