// Stand-in for Minecraft's ChunkAccess (host): a chunk column with its position, structure starts and unsaved flag.
package net.minecraft.world.level.chunk;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * Keeps only a chunk's position, structure starts and unsaved flag, while the game's ChunkAccess
 * also keeps sections, heightmaps and much more.
 */
public abstract class ChunkAccess {
    protected final ChunkPos chunkPos;
    private final Map<Structure, StructureStart> structureStarts = new LinkedHashMap<>();
    private boolean unsaved;

    protected ChunkAccess(ChunkPos chunkPos) {
        this.chunkPos = chunkPos;
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    public abstract BlockState getBlockState(BlockPos pos);

    @Nullable
    public abstract BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving);

    public Map<Structure, StructureStart> getAllStarts() {
        return Collections.unmodifiableMap(structureStarts);
    }

    public void setAllStarts(Map<Structure, StructureStart> starts) {
        structureStarts.clear();
        structureStarts.putAll(starts);
        unsaved = true;
    }

    public void setUnsaved(boolean unsaved) {
        this.unsaved = unsaved;
    }

}
