// Stand-in for Minecraft's HolderSet (host).
package net.minecraft.core;

public interface HolderSet<T> extends Iterable<Holder<T>> {
}
