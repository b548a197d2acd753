// Stand-in for Minecraft's HolderLookup (host).
package net.minecraft.core;

public interface HolderLookup {
}
