/*
 * Keeps one persisted boolean recording whether Axiom has been beaten. It is stored in the
 * overworld's data storage, so every dimension shares the same answer; callers read it through
 * hasBeenBeaten and set it through markBeaten.
 */
package com.jalviren.array.world;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persists whether Axiom has already been beaten.
 */
public class AxiomBeatenSavedData extends SavedData {

    private static final String NAME = "brokenarray_axiom_beaten";
    private boolean beaten = false;

    /**
     * computeIfAbsent returns the cached instance, or loads one from disk, or creates a fresh
     * unbeaten one if no file exists.
     */
    public static AxiomBeatenSavedData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
            new SavedData.Factory<>(
                AxiomBeatenSavedData::new,
                AxiomBeatenSavedData::load,
                null
            ),
            NAME
        );
    }

    public static boolean hasBeenBeaten(MinecraftServer server) {
        return get(server).beaten;
    }

    public static void markBeaten(MinecraftServer server) {
        AxiomBeatenSavedData data = get(server);
        data.beaten = true;
        // setDirty is what gets the change written on the next save.
        data.setDirty();
    }

    public static AxiomBeatenSavedData load(CompoundTag tag, HolderLookup.Provider provider) {
        AxiomBeatenSavedData data = new AxiomBeatenSavedData();
        data.beaten = tag.getBoolean("Beaten");
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        tag.putBoolean("Beaten", beaten);
        return tag;
    }
}
