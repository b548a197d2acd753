// Stand-in for Minecraft's ResourceKey (host).
package net.minecraft.resources;

public class ResourceKey<T> {
}
