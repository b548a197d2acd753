// Stand-in for Minecraft's DataComponents (host).
package net.minecraft.core.component;

public class DataComponents {
}
