/*
 * Defines a block with a black map colour, unbreakable by mining (hardness -1), near-immune to
 * explosions (3,600,000 resistance) and with no loot table.
 */
package com.jalviren.array.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

public class SqrtBlock extends Block {
    public SqrtBlock() {
        super(BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_BLACK)
                .strength(-1.0F, 3_600_000.0F)
                .noLootTable()
                .requiresCorrectToolForDrops());
    }
}
