// Stand-in for Minecraft's LevelChunk (host): a chunk of a level; its blocks live in the level's block map.
package net.minecraft.world.level.chunk;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos);
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(pos);
    }

    @Nullable
    @Override
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
        if (level.isOutsideBuildHeight(pos)) return null;
        // Only stores the state; Minecraft's also updates heightmaps and block entities and calls
        // onRemove and onPlace.
        BlockState old = level.putBlockState(pos, state);
        if (old == state) return null;
        setUnsaved(true);
        return old;
    }
}
