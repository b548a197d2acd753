/*
 * Persists one boolean in the overworld's data storage, under DATA_NAME, recording whether a Hazel
 * has been tamed. The static helpers each fetch the single instance with
 * computeIfAbsent(factory(), DATA_NAME); that call creates an untamed instance when none exists.
 * They return false or do nothing for a null server or overworld. Every change calls setDirty so
 * the storage writes the flag back through save.
 */
package com.jalviren.array.world;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Saved data that tracks whether a Hazel has ever been tamed in this world.
 * Stored in the overworld's data storage.
 */
public class HazelTamedSavedData extends SavedData {

    private static final String DATA_NAME = "BrokenArrayHazelTamed";
    /**
     * Tag key shared by the loader in factory() and by save, so the two must match.
     */
    private static final String KEY = "Tamed";

    private boolean tamed = false;

    // ── Factory ───────────────────────────────────────────────────────────────

    public static SavedData.Factory<HazelTamedSavedData> factory() {
        // The first argument builds a fresh untamed instance when nothing is stored; the second
        // rebuilds one from a saved tag.
        return new SavedData.Factory<>(
                HazelTamedSavedData::new,
                (tag, provider) -> {
                    HazelTamedSavedData d = new HazelTamedSavedData();
                    // getBoolean yields false when the key is absent, so an empty tag loads as
                    // untamed.
                    d.tamed = tag.getBoolean(KEY);
                    return d;
                },
                null
        );
    }

    // ── State ─────────────────────────────────────────────────────────────────

    public boolean isTamed() { return tamed; }

    public void setTamed() {
        this.tamed = true;
        // Without setDirty the storage would not save the change and the flag would revert after a
        // restart.
        setDirty();
    }

    /**
     * Resets the flag even if it was never set; a missing entry is first created, then marked
     * dirty, so an explicit false gets saved.
     */
    public static void clearTamed(net.minecraft.server.MinecraftServer server) {
        if (server == null) return;
        net.minecraft.server.level.ServerLevel overworld = server.overworld();
        if (overworld == null) return;
        HazelTamedSavedData data = overworld.getDataStorage()
                .computeIfAbsent(factory(), DATA_NAME);
        data.tamed = false;
        data.setDirty();
    }

    // ── Serialization ─────────────────────────────────────────────────────────

    @Override
    public net.minecraft.nbt.CompoundTag save(net.minecraft.nbt.CompoundTag tag, HolderLookup.Provider provider) {
        tag.putBoolean(KEY, tamed);
        return tag;
    }

    // ── Static Helpers ────────────────────────────────────────────────────────

    public static boolean hasBeenTamed(net.minecraft.server.MinecraftServer server) {
        if (server == null) return false;
        net.minecraft.server.level.ServerLevel overworld = server.overworld();
        if (overworld == null) return false;
        HazelTamedSavedData data = overworld.getDataStorage()
                .computeIfAbsent(factory(), DATA_NAME);
        return data.isTamed();
    }

    public static void markTamed(net.minecraft.server.MinecraftServer server) {
        if (server == null) return;
        net.minecraft.server.level.ServerLevel overworld = server.overworld();
        if (overworld == null) return;
        HazelTamedSavedData data = overworld.getDataStorage()
                .computeIfAbsent(factory(), DATA_NAME);
        data.setTamed();
    }
}
