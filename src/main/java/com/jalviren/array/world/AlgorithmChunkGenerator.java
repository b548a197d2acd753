/*
 * Generates the algorithm dimension's terrain from fixed formulas instead of noise, and skips
 * carvers, surface rules, structures and mob spawning. A deterministic height field built from two
 * sine-cosine products gives each column's surface Y. From the bottom up, fillFromNoise then
 * stacks one VOID block at Y -64, a position-hashed PALETTE fill, four DELTA blocks and one
 * SURFACE_PALETTE block. Columns whose X and Z are both multiples of 100 also get a four-block
 * ARRAY_TELEPORTER pillar. getBaseHeight and getBaseColumn rebuild the same column from the same
 * helpers, so height queries match the placed blocks, pillars aside.
 */
package com.jalviren.array.world;

import com.jalviren.array.block.ModBlocks;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.EnumSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public class AlgorithmChunkGenerator extends ChunkGenerator {

    /**
     * Only the biome source is serialised, so a dimension definition using this generator supplies
     * just biome_source; everything else is fixed in code.
     */
    public static final MapCodec<AlgorithmChunkGenerator> CODEC = RecordCodecBuilder.mapCodec(inst ->
            inst.group(
                    BiomeSource.CODEC.fieldOf("biome_source").forGetter(ChunkGenerator::getBiomeSource)
            ).apply(inst, AlgorithmChunkGenerator::new));

    // ---- Block palette ----
    private static final List<BlockState> PALETTE = List.of(
            ModBlocks.DELTA.get().defaultBlockState(),
            ModBlocks.INFINITY.get().defaultBlockState(),
            ModBlocks.VOID.get().defaultBlockState(),
            ModBlocks.FX.get().defaultBlockState(),
            ModBlocks.INTEGRAL.get().defaultBlockState(),
            ModBlocks.PI.get().defaultBlockState(),
            ModBlocks.SIGMA.get().defaultBlockState(),
            ModBlocks.SQRT.get().defaultBlockState(),
            ModBlocks.THEREFORE.get().defaultBlockState(),
            ModBlocks.EQUALS.get().defaultBlockState()
    );

    /**
     * This is PALETTE without VOID, so the top block is never VOID and has 9 options against the
     * fill's 10. Both lists call get() on block holders while this class initialises, so the class
     * must not load before block registration has completed.
     */
    private static final List<BlockState> SURFACE_PALETTE = List.of(
            ModBlocks.DELTA.get().defaultBlockState(),
            ModBlocks.INFINITY.get().defaultBlockState(),
            ModBlocks.FX.get().defaultBlockState(),
            ModBlocks.INTEGRAL.get().defaultBlockState(),
            ModBlocks.PI.get().defaultBlockState(),
            ModBlocks.SIGMA.get().defaultBlockState(),
            ModBlocks.SQRT.get().defaultBlockState(),
            ModBlocks.THEREFORE.get().defaultBlockState(),
            ModBlocks.EQUALS.get().defaultBlockState()
    );

    public AlgorithmChunkGenerator(BiomeSource biomeSource) {
        super(biomeSource);
    }

    // ----------------------------------------------------------------
    // Required overrides
    // ----------------------------------------------------------------

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }

    @Override
    public void applyCarvers(WorldGenRegion level, long seed, RandomState random,
                              BiomeManager biomeManager, StructureManager structureManager,
                              ChunkAccess chunk, GenerationStep.Carving step) {
        // No caves or vanilla worldgen
    }

    @Override
    public void buildSurface(WorldGenRegion level, StructureManager structureManager,
                              RandomState random, ChunkAccess chunk) {
        // No biome surface decoration
    }

    @Override
    public void spawnOriginalMobs(WorldGenRegion level) {
        // No vanilla mobs
    }

    @Override
    public int getGenDepth() {
        // Must agree with getMinY() and the hard-coded -64 in fillFromNoise and getBaseColumn. The
        // range reaches 319, above the highest surface (100) plus its pillar.
        return 384; // Y from -64 to +320
    }

    @Override
    public int getSeaLevel() {
        return 63;
    }

    @Override
    public int getMinY() {
        return -64;
    }

    @Override
    public void createStructures(RegistryAccess registryAccess,
                                  ChunkGeneratorStructureState structureState,
                                  StructureManager structureManager,
                                  ChunkAccess chunk,
                                  StructureTemplateManager templateManager) {
        // No structures
    }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types types,
                              LevelHeightAccessor level, RandomState random) {
        // The first Y above the surface block, e.g. 65 where the surface is 64; teleporter pillars
        // are not counted.
        return getSurfaceHeight(x, z) + 1;
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random) {
        int surfaceY = getSurfaceHeight(x, z);
        // One entry per Y from -64 through surfaceY, with index i standing for world Y i - 64; a
        // surface of 70 gives 135 entries.
        int height = surfaceY + 65;
        BlockState[] states = new BlockState[height];
        for (int y = 0; y < height; y++) {
            // Checked first because the top index also satisfies the DELTA test below, and the
            // surface block must win there.
            if (y == height - 1) {
                states[y] = getSurfaceBlock(x, z);
            } else if (y == 0) {
                states[y] = ModBlocks.VOID.get().defaultBlockState();
            } else if (y - 64 >= surfaceY - 4) {
                states[y] = ModBlocks.DELTA.get().defaultBlockState();
            } else {
                // Passes world Y, not the array index, so the result equals the block
                // fillFromNoise places at the same spot.
                states[y] = getPaletteBlock(x, y - 64, z);
            }
        }
        return new NoiseColumn(-64, states);
    }

    @Override
    public void addDebugScreenInfo(List<String> list, RandomState random, BlockPos pos) {
    }

    // ----------------------------------------------------------------
    // Core generation: fillFromNoise
    // ----------------------------------------------------------------

    @Override
    public CompletableFuture<ChunkAccess> fillFromNoise(
            Blender blender, RandomState random,
            StructureManager structureManager, ChunkAccess chunk) {

        int startX = chunk.getPos().getMinBlockX();
        int startZ = chunk.getPos().getMinBlockZ();

        Random rng = new Random(chunk.getPos().toLong() ^ 0xDEADBEEFL);

        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int worldX = startX + x;
                int worldZ = startZ + z;

                int surfaceY = getSurfaceHeight(worldX, worldZ);

                // Void layer at bottom
                chunk.setBlockState(new BlockPos(worldX, -64, worldZ),
                        ModBlocks.VOID.get().defaultBlockState(), false);

                // Main fill: block palette (pseudo-random)
                for (int y = -63; y < surfaceY - 4; y++) {
                    // Fills Y -63 up to surfaceY - 5 (Y -63 to 59 for a surface of 64), each block
                    // chosen by the position hash.
                    chunk.setBlockState(new BlockPos(worldX, y, worldZ),
                            getPaletteBlock(worldX, y, worldZ), false);
                }

                // Sub-surface: solid blocks
                for (int y = surfaceY - 4; y < surfaceY; y++) {
                    chunk.setBlockState(new BlockPos(worldX, y, worldZ),
                            ModBlocks.DELTA.get().defaultBlockState(), false);
                }

                // Surface block from the surface palette
                chunk.setBlockState(new BlockPos(worldX, surfaceY, worldZ),
                        getSurfaceBlock(worldX, worldZ), false);

                // Occasional teleporter pillars (1 per ~100×100 blocks)
                if (worldX % 100 == 0 && worldZ % 100 == 0) {
                    // Java's % keeps the dividend's sign, so negative multiples such as -100 also
                    // match, giving one pillar per 100 by 100 block cell from surfaceY + 1 to
                    // surfaceY + 4.
                    placeTeleporterPillar(chunk, worldX, surfaceY + 1, worldZ);
                }
            }
        }

        // Prime heightmaps
        Heightmap.primeHeightmaps(chunk, EnumSet.of(
                Heightmap.Types.WORLD_SURFACE,
                Heightmap.Types.WORLD_SURFACE_WG,
                Heightmap.Types.MOTION_BLOCKING,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                Heightmap.Types.OCEAN_FLOOR,
                Heightmap.Types.OCEAN_FLOOR_WG
        ));

        // All work is done synchronously on the calling thread, so an already-completed future is
        // returned.
        return CompletableFuture.completedFuture(chunk);
    }

    // ----------------------------------------------------------------
    // Terrain helpers
    // ----------------------------------------------------------------

    private int getSurfaceHeight(int x, int z) {
        // Deterministic wavy terrain using sine waves
        double scale = 0.018;
        // Each product lies in [-1, 1], so noise lies in [-2, 2]; the second term uses 0.6 times
        // the frequency, stretching its hills over longer distances.
        double noise = Math.sin(x * scale) * Math.cos(z * scale)
                + Math.sin(x * scale * 0.6) * Math.cos(z * scale * 0.6);
        // Maps noise onto heights 28 to 100 around 64; at x = z = 0 both sines are 0, giving 64,
        // and the cast rounds these positive values down.
        return (int)(64 + noise * 18);
    }

    /** Pseudo-random but deterministic palette block for a position. */
    private BlockState getPaletteBlock(int x, int y, int z) {
        // Use positional hash for deterministic absurdity
        int index = Math.abs((x * 31 + y * 17 + z * 7)) % PALETTE.size();
        // The index is |31x + 17y + 7z| mod 10, so (1, 0, 0) gives 31 mod 10 = 1, which is
        // INFINITY, and the same position always yields the same block.
        return PALETTE.get(index);
    }

    private BlockState getSurfaceBlock(int x, int z) {
        // Uses the same scheme over 9 entries with X and Z only: at (1, 0) the index is 53 mod 9 =
        // 8, which is EQUALS.
        int index = Math.abs((x * 53 + z * 29)) % SURFACE_PALETTE.size();
        return SURFACE_PALETTE.get(index);
    }

    private void placeTeleporterPillar(ChunkAccess chunk, int x, int startY, int z) {
        // Small pillar above ground
        for (int i = 0; i < 4; i++) {
            chunk.setBlockState(new BlockPos(x, startY + i, z),
                    ModBlocks.ARRAY_TELEPORTER.get().defaultBlockState(), false);
        }
    }
}
