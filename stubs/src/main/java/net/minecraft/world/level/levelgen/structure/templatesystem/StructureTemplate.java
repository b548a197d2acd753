// Stand-in for Minecraft's StructureTemplate (host).
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructureTemplate {
}
