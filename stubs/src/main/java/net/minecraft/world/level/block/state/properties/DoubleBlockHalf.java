// Stand-in for Minecraft's DoubleBlockHalf (host).
package net.minecraft.world.level.block.state.properties;

public enum DoubleBlockHalf {
}
