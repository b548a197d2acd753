// Stand-in for Minecraft's RegistryAccess (host): the registries a level or server can see.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> registryKey);

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> registryKey) {
        return this.<E>registry(registryKey).orElseThrow(() -> new IllegalStateException("Missing registry: " + registryKey));
    }

    @Override
    default <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> registryKey) {
        return this.<T>registry(registryKey).map(Registry::asLookup);
    }

    interface Frozen extends RegistryAccess {
    }

    class ImmutableRegistryAccess implements RegistryAccess.Frozen {
        private final Map<ResourceKey<? extends Registry<?>>, Registry<?>> registries = new LinkedHashMap<>();

        public ImmutableRegistryAccess(List<? extends Registry<?>> registries) {
            for (Registry<?> r : registries) this.registries.put(r.key(), r);
        }

        @SuppressWarnings("unchecked")
        @Override
        public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> registryKey) {
            Registry<?> r = registries.get(registryKey);
            // A key missing from this access falls back to the built-in root registry here;
            // Minecraft's ImmutableRegistryAccess looks only in its own map and returns empty.
            if (r == null) r = BuiltInRegistries.REGISTRY.get(registryKey.location());
            return Optional.ofNullable((Registry<E>) r);
        }
    }
}
