// Stand-in for Minecraft's LevelReader (host): biome, heightmap, sky and light queries over a level's blocks.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelReader extends BlockGetter {
    Holder<Biome> getBiome(BlockPos pos);

    int getHeight(Heightmap.Types type, int x, int z);

    default BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    boolean isClientSide();

    RegistryAccess registryAccess();

    DimensionType dimensionType();

    ChunkAccess getChunk(int x, int z);

    int getSeaLevel();

    boolean canSeeSky(BlockPos pos);

    int getMaxLocalRawBrightness(BlockPos pos);

    default boolean isEmptyBlock(BlockPos pos) {
        return getBlockState(pos).isAir();
    }
}
