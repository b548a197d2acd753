// Stand-in for Minecraft's Structure (host): a kind of generated structure (none are generated here).
package net.minecraft.world.level.levelgen.structure;

public abstract class Structure {
}
