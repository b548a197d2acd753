// Stand-in for Minecraft's StructureStart (host).
package net.minecraft.world.level.levelgen.structure;

public class StructureStart {
}
