// Stand-in for Minecraft's StructurePlaceSettings (host).
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructurePlaceSettings {
}
