// Stand-in for NeoForge's DeferredHolder (host): an id whose value is bound when the registry phase runs.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    private final ResourceLocation id;
    private T value;

    DeferredHolder(ResourceLocation id) {
        this.id = id;
    }

    public ResourceLocation getId() {
        return id;
    }

    public boolean isBound() {
        return value != null;
    }

    void bind(T value) {
        this.value = value;
    }

    @Override
    public T get() {
        // Only its register binds it here; NeoForge's holder also looks its id up in the registry
        // when read.
        if (value == null) throw new NullPointerException("Trying to access unbound value: " + id);
        return value;
    }

    @Override
    public R value() {
        return get();
    }
}
