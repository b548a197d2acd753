// Stand-in for Minecraft's StructurePlaceSettings (host): how a template is placed (plain defaults, no rotation or mirror).
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructurePlaceSettings {
}
