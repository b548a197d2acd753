/*
 * Defines a black block that cannot be mined because of its -1 hardness and resists explosions
 * through very high blast resistance. It drops nothing.
 */
package com.jalviren.array.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

public class InfinityBlock extends Block {

    public InfinityBlock() {
        super(BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_BLACK)
                .strength(-1.0F, 3_600_000.0F)
                .noLootTable()
                .requiresCorrectToolForDrops()
        );
    }
}
