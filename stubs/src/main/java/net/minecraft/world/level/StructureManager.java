// Stand-in for Minecraft's StructureManager (host).
package net.minecraft.world.level;

public class StructureManager {
}
