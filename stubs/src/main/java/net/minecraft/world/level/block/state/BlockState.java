// Stand-in for Minecraft's BlockState (host).
package net.minecraft.world.level.block.state;

public class BlockState {
}
