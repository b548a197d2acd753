// Stand-in for Minecraft's LevelAccessor (host).
package net.minecraft.world.level;

public interface LevelAccessor extends BlockGetter {
}
