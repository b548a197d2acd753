// Stand-in for Minecraft's BlockStateProperties (host).
package net.minecraft.world.level.block.state.properties;

public class BlockStateProperties {
}
