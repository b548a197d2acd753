// Stand-in for Minecraft's DataComponentType (host): the key of one kind of data on a stack.
package net.minecraft.core.component;

public interface DataComponentType<T> {
}
