// Stand-in for Minecraft's FluidTags (host).
package net.minecraft.tags;

public class FluidTags {
}
