/*
 * Defines a black, stone-sounding block that players cannot mine, pistons cannot move, and mobs
 * cannot spawn on, and that drops nothing. noOcclusion stops it from hiding the faces of
 * neighbouring blocks.
 */
package com.jalviren.array.block;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

public class RealityBlock extends Block {

    public RealityBlock() {
        super(BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_BLACK)
                .strength(-1.0F, 3_600_000.0F)
                .noLootTable()
                .sound(SoundType.STONE)
                .pushReaction(PushReaction.BLOCK)
                .isValidSpawn((state, level, pos, type) -> false)
                .noOcclusion()
        );
    }

    /**
     * Returning 0 means holding attack never advances mining. This does not depend on the hardness
     * set above.
     */
    @Override
    public float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        return 0.0F; // Never show any destruction progress
    }

    /**
     * Overriding without calling super skips the base handling, which would award the mined
     * statistic, add exhaustion and drop items.
     */
    @Override
    public void playerDestroy(Level level, Player player, BlockPos pos, BlockState state,
                              @Nullable BlockEntity blockEntity, ItemStack tool) {
        // Nothing drops
    }
}
