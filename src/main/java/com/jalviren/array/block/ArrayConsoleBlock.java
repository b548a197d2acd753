package com.jalviren.array.block;

import com.jalviren.array.world.ArrayConsoleSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The Array console. Using it sets the console flag of ArrayConsoleSavedData, which is shared by
 * the whole server and saved; the flag is set only once.
 */
public class ArrayConsoleBlock extends Block {

    public ArrayConsoleBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level,
                                               BlockPos pos, Player player, BlockHitResult hitResult) {
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (level instanceof ServerLevel serverLevel) {
            ArrayConsoleSavedData data = ArrayConsoleSavedData.get(serverLevel);
            if (!data.isConsoleUnlocked()) {
                data.setConsoleUnlocked(true);
            }
        }
        return InteractionResult.SUCCESS;
    }
}
