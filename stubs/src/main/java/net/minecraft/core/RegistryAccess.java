// Stand-in for Minecraft's RegistryAccess (host).
package net.minecraft.core;

public interface RegistryAccess {
}
