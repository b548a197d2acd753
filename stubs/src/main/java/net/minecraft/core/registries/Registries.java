// Stand-in for Minecraft's Registries (host).
package net.minecraft.core.registries;

public class Registries {
}
