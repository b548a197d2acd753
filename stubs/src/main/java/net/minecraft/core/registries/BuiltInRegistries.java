// Stand-in for Minecraft's BuiltInRegistries (host).
package net.minecraft.core.registries;

public class BuiltInRegistries {
}
