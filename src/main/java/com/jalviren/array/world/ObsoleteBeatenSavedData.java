/*
 * Keeps a persisted "Beaten" flag in the overworld's data storage under NAME. get builds or loads
 * the instance through a factory that uses load, markBeaten sets the flag and calls setDirty, and
 * save writes it back under the same key.
 */
package com.jalviren.array.world;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public class ObsoleteBeatenSavedData extends SavedData {

    private static final String NAME = "brokenarray_obsolete_beaten";

    private boolean beaten = false;

    /**
     * Unlike the other saved-data helpers, this one has no null guard: it needs a running server
     * with its overworld loaded.
     */
    public static ObsoleteBeatenSavedData get(MinecraftServer server) {
        return server.overworld().getDataStorage()
                .computeIfAbsent(
                        new SavedData.Factory<>(
                                ObsoleteBeatenSavedData::new,
                                ObsoleteBeatenSavedData::load,
                                null
                        ),
                        NAME
                );
    }

    public static boolean hasBeenBeaten(MinecraftServer server) {
        return get(server).beaten;
    }

    public static void markBeaten(MinecraftServer server) {
        ObsoleteBeatenSavedData data = get(server);
        data.beaten = true;
        data.setDirty();
    }

    public static ObsoleteBeatenSavedData load(CompoundTag tag, HolderLookup.Provider provider) {
        ObsoleteBeatenSavedData data = new ObsoleteBeatenSavedData();
        // A missing key reads as false, so new worlds start unbeaten.
        data.beaten = tag.getBoolean("Beaten");
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        tag.putBoolean("Beaten", beaten);
        return tag;
    }
}
