package com.jalviren.array.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

/**
 * The blossom Hazel and Iris deal in. Only its item is used (Hazel's key, Iris's trade); placed,
 * it is a plain see-through block.
 */
public class HazelsBlossomBlock extends Block {
    public HazelsBlossomBlock() {
        super(BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_RED)
                .strength(1.5F, 6.0F)
                .sound(SoundType.STONE)
                .noOcclusion());
    }
}
