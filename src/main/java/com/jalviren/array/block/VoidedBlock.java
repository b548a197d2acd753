package com.jalviren.array.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

/**
 * Built like the void block: strength -1 makes it unbreakable by mining, and the huge resistance
 * withstands explosions. The finale structure names its spot where the finality block stands.
 */
public class VoidedBlock extends Block {
    public VoidedBlock() {
        super(BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_BLACK)
                .strength(-1.0F, 3_600_000.0F)
                .noLootTable()
                .requiresCorrectToolForDrops());
    }
}
