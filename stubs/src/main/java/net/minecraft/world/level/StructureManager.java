// Stand-in for Minecraft's StructureManager (host): structure lookups for a level; no structures are generated, so none are found.
package net.minecraft.world.level;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderSet;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class StructureManager {
    private final LevelAccessor level;

    public StructureManager(LevelAccessor level) {
        this.level = level;
    }

    public List<StructureStart> startsForStructure(SectionPos sectionPos, Structure structure) {
        return List.of();
    }

    public StructureStart getStructureWithPieceAt(BlockPos pos, HolderSet<Structure> structures) {
        return StructureStart.INVALID_START;
    }
}
