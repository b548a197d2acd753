// Stand-in for Minecraft's BlockBehaviour (host).
package net.minecraft.world.level.block.state;

public abstract class BlockBehaviour {
}
