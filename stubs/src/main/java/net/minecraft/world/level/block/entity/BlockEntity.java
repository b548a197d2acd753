// Stand-in for Minecraft's BlockEntity (host).
package net.minecraft.world.level.block.entity;

public class BlockEntity {
}
