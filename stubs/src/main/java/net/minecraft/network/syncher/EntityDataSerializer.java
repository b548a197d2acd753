// Stand-in for Minecraft's EntityDataSerializer (host): names a kind of synched value.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
    default T copy(T value) { return value; }
}
