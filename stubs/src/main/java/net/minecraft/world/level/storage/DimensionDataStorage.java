// Stand-in for Minecraft's DimensionDataStorage (host): a level's SavedData instances kept by name (in memory).
package net.minecraft.world.level.storage;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T existing = get(factory, name);
        if (existing != null) return existing;
        T created = factory.constructor().get();
        cache.put(name, created);
        return created;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        return (T) cache.get(name);
    }

    public Map<String, SavedData> getAll() {
        return Collections.unmodifiableMap(cache);
    }
}
