// Stand-in for Minecraft's DimensionDataStorage (host): a level's SavedData instances kept by name, one compressed file each in the level's data folder.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final Path dataFolder;
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(Path dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = dataFolder;
        this.registries = registries;
    }

    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T existing = get(factory, name);
        if (existing != null) return existing;
        T created = factory.constructor().get();
        cache.put(name, created);
        return created;
    }

    /** The data of that name, read through the factory's deserializer from its file when first asked for; null when there is none. */
    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        if (!cache.containsKey(name)) {
            Path file = dataFolder.resolve(name + ".dat");
            try {
                cache.put(name, Files.exists(file)
                        ? factory.deserializer().apply(NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()).getCompound("data"), registries) : null);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return (T) cache.get(name);
    }

    public Map<String, SavedData> getAll() {
        return Collections.unmodifiableMap(cache);
    }

    /** Writes each data that changed through its own save, as {data: ...} in &lt;name&gt;.dat. */
    public void save() throws IOException {
        for (Map.Entry<String, SavedData> e : cache.entrySet()) {
            if (e.getValue() == null || !e.getValue().isDirty()) continue;
            CompoundTag root = new CompoundTag();
            root.put("data", e.getValue().save(new CompoundTag(), registries));
            Files.createDirectories(dataFolder);
            NbtIo.writeCompressed(root, dataFolder.resolve(e.getKey() + ".dat"));
            e.getValue().setDirty(false);
        }
    }
}
