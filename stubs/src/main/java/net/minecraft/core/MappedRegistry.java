// Stand-in for Minecraft's MappedRegistry (host): an in-memory registry kept in registration order.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final HolderLookup.RegistryLookup<T> lookup = new HolderLookup.RegistryLookup<>() {
        @Override
        public ResourceKey<? extends Registry<? extends T>> key() {
            return key;
        }

        @Override
        public Optional<Holder.Reference<T>> get(ResourceKey<T> k) {
            return getHolder(k);
        }

        @Override
        public Stream<Holder.Reference<T>> listElements() {
            return holders();
        }
    };

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /**
     * This stub has no freeze step, so registrations are accepted at any time and take no
     * registration info, unlike Minecraft's MappedRegistry, which throws once the registry is
     * frozen.
     */
    public synchronized Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        if (byLocation.containsKey(entryKey.location())) throw new IllegalStateException("Adding duplicate key '" + entryKey + "' to registry");
        if (byValue.containsKey(value)) throw new IllegalStateException("Adding duplicate value '" + value + "' to registry");
        Holder.Reference<T> ref = new Holder.Reference<>(entryKey, value);
        byLocation.put(entryKey.location(), ref);
        byValue.put(value, ref);
        byId.add(ref);
        return ref;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Nullable
    @Override
    public ResourceLocation getKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? null : ref.key().location();
    }

    @Override
    public Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
    }

    @Override
    public int getId(@Nullable T value) {
        Holder.Reference<T> ref = value == null ? null : byValue.get(value);
        return ref == null ? -1 : byId.indexOf(ref);
    }

    @Nullable
    @Override
    public T byId(int id) {
        return id >= 0 && id < byId.size() ? byId.get(id).value() : null;
    }

    @Override
    public int size() {
        return byId.size();
    }

    @Nullable
    @Override
    public T get(@Nullable ResourceKey<T> k) {
        return k == null ? null : get(k.location());
    }

    @Nullable
    @Override
    public T get(@Nullable ResourceLocation id) {
        Holder.Reference<T> ref = id == null ? null : byLocation.get(id);
        return ref == null ? null : ref.value();
    }

    @Override
    public Set<ResourceLocation> keySet() {
        return java.util.Collections.unmodifiableSet(new LinkedHashSet<>(byLocation.keySet()));
    }

    @Override
    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        return byId.stream().map(r -> Map.entry(r.key(), r.value())).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public Set<ResourceKey<T>> registryKeySet() {
        return byId.stream().map(Holder.Reference::key).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public boolean containsKey(ResourceLocation id) {
        return byLocation.containsKey(id);
    }

    @Override
    public boolean containsKey(ResourceKey<T> k) {
        return byLocation.containsKey(k.location());
    }

    @Override
    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> k) {
        return Optional.ofNullable(byLocation.get(k.location()));
    }

    @Override
    public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) {
        return Optional.ofNullable(byLocation.get(id));
    }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref : Holder.direct(value);
    }

    @Override
    public Stream<Holder.Reference<T>> holders() {
        return new ArrayList<>(byId).stream();
    }

    @Override
    public HolderLookup.RegistryLookup<T> asLookup() {
        return lookup;
    }

    @Override
    public Iterator<T> iterator() {
        return byId.stream().map(Holder.Reference::value).toList().iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key + " (" + byId.size() + " entries)]";
    }
}
