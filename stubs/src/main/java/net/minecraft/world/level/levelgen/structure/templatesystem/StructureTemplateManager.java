// Stand-in for Minecraft's StructureTemplateManager (host).
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructureTemplateManager {
}
