package com.jalviren.array.block;

import com.jalviren.array.events.FinaleSequenceManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The finale's trigger. Using it starts FinaleSequenceManager's boss sequence at this block;
 * the manager itself refuses a start outside the_finale, during a run or after completion, and
 * puts the block back after a wipe. Unbreakable, like the other Array blocks.
 */
public class TheFinalityBlock extends Block {
    public TheFinalityBlock() {
        super(BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_BLACK)
                .strength(-1.0F, 3_600_000.0F)
                .noLootTable()
                .lightLevel(state -> 12));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level,
                                               BlockPos pos, Player player, BlockHitResult hitResult) {
        if (level instanceof ServerLevel serverLevel && player instanceof ServerPlayer sp) {
            FinaleSequenceManager.startSequence(serverLevel, sp, pos);
        }
        return InteractionResult.SUCCESS;
    }
}
