// Stand-in for Minecraft's BuiltinStructures (host).
package net.minecraft.world.level.levelgen.structure;

public class BuiltinStructures {
}
