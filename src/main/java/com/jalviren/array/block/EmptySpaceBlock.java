package com.jalviren.array.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

/**
 * The empty space Iris leaves where grass was. A plain black block that can be mined like the
 * console; nothing reads it beyond placing it.
 */
public class EmptySpaceBlock extends Block {
    public EmptySpaceBlock() {
        super(BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_BLACK)
                .strength(1.5F, 6.0F)
                .sound(SoundType.STONE));
    }
}
