// Stand-in for NeoForge's DeferredHolder (host).
package net.neoforged.neoforge.registries;

public class DeferredHolder<R, T extends R> implements net.minecraft.core.Holder<R>, java.util.function.Supplier<T> {
    private T value;

    @Override
    public T get() {
        return value;
    }
}
