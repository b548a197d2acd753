/*
 * Registers the chunk generator codecs under the brokenarray namespace. A dimension definition
 * whose generator type is brokenarray:algorithm_generator is then decoded by
 * AlgorithmChunkGenerator.CODEC, and obsolete_generator maps to ObsoleteChunkGenerator.CODEC. The
 * register must be attached to the mod event bus for these entries to exist.
 */
package com.jalviren.array.world;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class AlgorithmChunkGeneratorType {

    public static final DeferredRegister<MapCodec<? extends ChunkGenerator>> CHUNK_GENERATORS =
            DeferredRegister.create(Registries.CHUNK_GENERATOR, "brokenarray");

    public static final DeferredHolder<MapCodec<? extends ChunkGenerator>, MapCodec<AlgorithmChunkGenerator>> ALGORITHM_GENERATOR =
            CHUNK_GENERATORS.register("algorithm_generator", () -> AlgorithmChunkGenerator.CODEC);

    public static final DeferredHolder<MapCodec<? extends ChunkGenerator>, MapCodec<ObsoleteChunkGenerator>> OBSOLETE_GENERATOR =
            CHUNK_GENERATORS.register("obsolete_generator", () -> ObsoleteChunkGenerator.CODEC);
}
