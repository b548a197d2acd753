// Stand-in for Minecraft's StructureStart (host): a structure placed at a chunk; invalid when it has no structure.
package net.minecraft.world.level.levelgen.structure;

import javax.annotation.Nullable;
import net.minecraft.world.level.ChunkPos;

public final class StructureStart {
    public static final StructureStart INVALID_START = new StructureStart(null, new ChunkPos(0, 0));

    @Nullable
    private final Structure structure;
    private final ChunkPos chunkPos;

    public StructureStart(@Nullable Structure structure, ChunkPos chunkPos) {
        this.structure = structure;
        this.chunkPos = chunkPos;
    }

    public boolean isValid() {
        return structure != null;
    }

    @Override
    public String toString() {
        return "StructureStart{" + structure + " at " + chunkPos + "}";
    }
}
