// Stand-in for Minecraft's Structure (host).
package net.minecraft.world.level.levelgen.structure;

public abstract class Structure {
}
