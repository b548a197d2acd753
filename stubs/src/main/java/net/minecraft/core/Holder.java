// Stand-in for Minecraft's Holder (host): a value, either direct or a registry reference that knows its key and tags.
package net.minecraft.core;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    default boolean isBound() {
        return true;
    }

    default Optional<ResourceKey<T>> unwrapKey() {
        return Optional.empty();
    }

    default boolean is(ResourceLocation id) {
        return unwrapKey().map(k -> k.location().equals(id)).orElse(false);
    }

    default boolean is(ResourceKey<T> key) {
        return unwrapKey().map(k -> k == key).orElse(false);
    }

    default boolean is(TagKey<T> tag) {
        return false;
    }

    default Stream<TagKey<T>> tags() {
        return Stream.empty();
    }

    static <T> Holder<T> direct(T value) {
        return new Holder.Direct<>(value);
    }

    record Direct<T>(T value) implements Holder<T> {
        @Override
        public String toString() {
            return "Direct{" + value + "}";
        }
    }

    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        @Nullable
        private T value;
        private final Set<TagKey<T>> tags = new LinkedHashSet<>();

        /**
         * Here a Reference is built straight from a key and a value through a public constructor,
         * with no owning registry; Minecraft's Reference is made through factory methods and tied
         * to its owner.
         */
        public Reference(ResourceKey<T> key, @Nullable T value) {
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() {
            return key;
        }

        @Override
        public T value() {
            if (value == null) throw new IllegalStateException("Trying to access unbound value '" + key + "' from registry");
            return value;
        }

        @Override
        public boolean isBound() {
            return value != null;
        }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.of(key);
        }

        @Override
        public boolean is(TagKey<T> tag) {
            return tags.contains(tag);
        }

        @Override
        public Stream<TagKey<T>> tags() {
            return tags.stream();
        }

        public void bindTags(Collection<TagKey<T>> newTags) {
            tags.clear();
            tags.addAll(newTags);
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}
