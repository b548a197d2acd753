// Stand-in for Minecraft's StructureTemplate (host): blocks read from structure NBT (palette and positions), placed by setting them in a level.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class StructureTemplate {
    private final List<BlockState> palette = new ArrayList<>();
    private final List<int[]> blocks = new ArrayList<>();
    private int sizeX;
    private int sizeY;
    private int sizeZ;

    /**
     * Reads only one "palette" list and the block positions, while Minecraft also reads
     * "palettes", per-block NBT and entities.
     */
    public void load(HolderGetter<Block> blockGetter, CompoundTag tag) {
        palette.clear();
        blocks.clear();
        ListTag size = tag.getList("size", Tag.TAG_INT);
        if (size.size() == 3) {
            sizeX = size.getInt(0);
            sizeY = size.getInt(1);
            sizeZ = size.getInt(2);
        }
        ListTag paletteTag = tag.getList("palette", Tag.TAG_COMPOUND);
        for (int i = 0; i < paletteTag.size(); i++) palette.add(NbtUtils.readBlockState(blockGetter, paletteTag.getCompound(i)));
        ListTag blockList = tag.getList("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blockList.size(); i++) {
            CompoundTag b = blockList.getCompound(i);
            ListTag pos = b.getList("pos", Tag.TAG_INT);
            blocks.add(new int[]{pos.getInt(0), pos.getInt(1), pos.getInt(2), b.getInt("state")});
        }
    }

    /**
     * Ignores the pivot, settings and random, so nothing is rotated, mirrored or processed, and no
     * block entities or entities are placed, unlike Minecraft.
     */
    public boolean placeInWorld(ServerLevelAccessor level, BlockPos offset, BlockPos pivot, StructurePlaceSettings settings,
                                RandomSource random, int flags) {
        if (blocks.isEmpty()) return false;
        for (int[] b : blocks) {
            if (b[3] < 0 || b[3] >= palette.size()) continue;
            BlockState state = palette.get(b[3]);
            if (state.is(Blocks.STRUCTURE_VOID)) continue;
            level.setBlock(offset.offset(b[0], b[1], b[2]), state, flags);
        }
        return true;
    }
}
