/*
 * Generates a fixed layered column in every chunk with no noise, carving, surface rules,
 * structures or mob spawning. The overrides that would add those are left empty. fillFromNoise
 * writes the same 51 blocks at every x,z and then rebuilds the heightmaps. getBaseColumn and
 * getBaseHeight describe that same column without a chunk. blockAt is the single source of the
 * layering, so all three stay consistent if a layer changes there.
 */
package com.jalviren.array.world;

import com.jalviren.array.block.ModBlocks;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Flat ground for the Obsolete dimension, built on AlgorithmChunkGenerator's pattern. The column
 * runs from Y 0 (the ObsoleteEntity scans cover Y 0..384) with a VOID floor, stone up to 49 and
 * grass at 50, so the spawn searches that want air at Y 51 find it, and players who arrive at Y
 * 110 under Slow Falling drift down onto it.
 */
public class ObsoleteChunkGenerator extends ChunkGenerator {

    /**
     * Only biome_source is serialized, as for the algorithm generator.
     */
    public static final MapCodec<ObsoleteChunkGenerator> CODEC = RecordCodecBuilder.mapCodec(inst ->
            inst.group(
                    BiomeSource.CODEC.fieldOf("biome_source").forGetter(ChunkGenerator::getBiomeSource)
            ).apply(inst, ObsoleteChunkGenerator::new));

    /**
     * Bottom of the world as the generator reports it; the column is built upward from here.
     */
    private static final int MIN_Y = 0;
    /**
     * Y of the grass top; it is also returned as the sea level, and everything from here + 1 up is
     * left as air.
     */
    private static final int SURFACE_Y = 50;

    public ObsoleteChunkGenerator(BiomeSource biomeSource) {
        super(biomeSource);
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }

    /**
     * Left empty, so no caves or ravines cut into the column.
     */
    @Override
    public void applyCarvers(WorldGenRegion level, long seed, RandomState random,
                              BiomeManager biomeManager, StructureManager structureManager,
                              ChunkAccess chunk, GenerationStep.Carving step) {
    }

    /**
     * Left empty because fillFromNoise already places the grass top.
     */
    @Override
    public void buildSurface(WorldGenRegion level, StructureManager structureManager,
                              RandomState random, ChunkAccess chunk) {
    }

    /**
     * Left empty, so no mobs are spawned when a chunk is created.
     */
    @Override
    public void spawnOriginalMobs(WorldGenRegion level) {
    }

    @Override
    public int getGenDepth() {
        // With a minimum Y of 0, a depth of 384 gives a build range of Y 0 to 383.
        return 384;
    }

    @Override
    public int getSeaLevel() {
        return SURFACE_Y;
    }

    @Override
    public int getMinY() {
        return MIN_Y;
    }

    /**
     * Left empty, so no structure starts are placed.
     */
    @Override
    public void createStructures(RegistryAccess registryAccess,
                                  ChunkGeneratorStructureState structureState,
                                  StructureManager structureManager,
                                  ChunkAccess chunk,
                                  StructureTemplateManager templateManager) {
    }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types types,
                              LevelHeightAccessor level, RandomState random) {
        // Every column is flat, so the answer ignores x, z and the heightmap type: 50 + 1 = 51,
        // the first air block above the grass.
        return SURFACE_Y + 1;
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random) {
        // The array holds 50 - 0 + 1 = 51 states, where index i stands for Y = MIN_Y + i; index 0
        // is the void block and index 50 is grass.
        BlockState[] states = new BlockState[SURFACE_Y - MIN_Y + 1];
        for (int i = 0; i < states.length; i++) {
            states[i] = blockAt(MIN_Y + i);
        }
        // Passing MIN_Y as the base keeps each array index lined up with its real Y.
        return new NoiseColumn(MIN_Y, states);
    }

    @Override
    public void addDebugScreenInfo(List<String> list, RandomState random, BlockPos pos) {
    }

    @Override
    public CompletableFuture<ChunkAccess> fillFromNoise(
            Blender blender, RandomState random,
            StructureManager structureManager, ChunkAccess chunk) {
        int startX = chunk.getPos().getMinBlockX();
        int startZ = chunk.getPos().getMinBlockZ();
        // Fills 16 × 16 columns of 51 blocks each, 13,056 block writes per chunk, all with the
        // layering from blockAt.
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                for (int y = MIN_Y; y <= SURFACE_Y; y++) {
                    chunk.setBlockState(new BlockPos(startX + x, y, startZ + z), blockAt(y), false);
                }
            }
        }
        // Recomputes these heightmaps from the blocks just placed; without this step, height
        // queries on the new chunk would not see the grass top.
        Heightmap.primeHeightmaps(chunk, EnumSet.of(
                Heightmap.Types.WORLD_SURFACE,
                Heightmap.Types.WORLD_SURFACE_WG,
                Heightmap.Types.MOTION_BLOCKING,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                Heightmap.Types.OCEAN_FLOOR,
                Heightmap.Types.OCEAN_FLOOR_WG
        ));
        // All work is done synchronously above, so the future is returned already complete.
        return CompletableFuture.completedFuture(chunk);
    }

    /**
     * Only called with Y from 0 to 50: Y 0 is the void block, Y 50 is grass, and Y 1 to 49 are
     * stone.
     */
    private BlockState blockAt(int y) {
        if (y == MIN_Y) return ModBlocks.VOID.get().defaultBlockState();
        if (y == SURFACE_Y) return Blocks.GRASS_BLOCK.defaultBlockState();
        return Blocks.STONE.defaultBlockState();
    }
}
