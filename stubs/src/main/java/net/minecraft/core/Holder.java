// Stand-in for Minecraft's Holder (host).
package net.minecraft.core;

public interface Holder<T> {
}
