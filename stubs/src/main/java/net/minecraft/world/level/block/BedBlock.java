// Stand-in for Minecraft's BedBlock (host).
package net.minecraft.world.level.block;

public class BedBlock extends Block {
}
