/*
 * Guards entry to AlgorithmDimension.ALGORITHM_DIM with an unlocked flag kept in
 * ArrayConsoleSavedData, which is looked up through the level the block sits in. Using an Ossus
 * Ember Core on this block sets the flag and teleports the user. Once the flag is set, clicking
 * with an empty hand or stepping on the block also teleports players. All three paths act only on
 * the server and share doTeleport, which moves the player to a fixed spot high in the Algorithm
 * dimension unless they are already there.
 */
package com.jalviren.array.block;

import com.jalviren.array.item.ModItems;
import com.jalviren.array.world.AlgorithmDimension;
import com.jalviren.array.world.ArrayConsoleSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class EquationBlock extends Block {

    /**
     * Only hardness and blast resistance are set: -1 makes it unbreakable and the resistance stops
     * explosions. There is no map colour and no noLootTable.
     */
    public EquationBlock() {
        super(BlockBehaviour.Properties.of()
                .strength(-1.0F, 3_600_000.0F));
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state,
                                               Level level, BlockPos pos, Player player,
                                               InteractionHand hand, BlockHitResult hitResult) {
        // Any other item falls through to the empty-hand path, useWithoutItem below.
        if (!stack.is(ModItems.OSSUS_EMBER_CORE.get())) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // The client reports success right away; the unlock and the teleport happen on the server.
        if (level.isClientSide()) return ItemInteractionResult.SUCCESS;
        if (level instanceof ServerLevel serverLevel) {
            ArrayConsoleSavedData data = ArrayConsoleSavedData.get(serverLevel);
            // The first core use sets the flag. Later uses find it already set and only teleport.
            if (!data.isUnlocked()) {
                data.setUnlocked(true);
            }
            if (player instanceof ServerPlayer sp) {
                doTeleport(sp);
            }
            return ItemInteractionResult.SUCCESS;
        }
        return ItemInteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level,
                                               BlockPos pos, Player player, BlockHitResult hit) {
        if (level.isClientSide()) return InteractionResult.CONSUME;
        if (level instanceof ServerLevel serverLevel) {
            ArrayConsoleSavedData data = ArrayConsoleSavedData.get(serverLevel);
            // Before a core has unlocked the flag, an empty-hand click fails and the player stays
            // put.
            if (!data.isUnlocked()) return InteractionResult.FAIL;
            if (player instanceof ServerPlayer sp) {
                doTeleport(sp);
            }
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.FAIL;
    }

    @Override
    public void stepOn(Level level, BlockPos pos, BlockState state, Entity entity) {
        // stepOn is called for any entity standing on the block. Only server-side players are
        // handled, and only after the flag is set.
        if (level.isClientSide()) return;
        if (entity instanceof ServerPlayer sp) {
            if (level instanceof ServerLevel serverLevel) {
                ArrayConsoleSavedData data = ArrayConsoleSavedData.get(serverLevel);
                if (!data.isUnlocked()) return;
                doTeleport(sp);
            }
        }
    }

    private void doTeleport(ServerPlayer player) {
        // Returning early in the Algorithm dimension means walking on such a block there does not
        // teleport the player again on every step.
        if (player.level().dimension().equals(AlgorithmDimension.ALGORITHM_DIM)) {
            return;
        }
        ServerLevel algoLevel =
                player.getServer().getLevel(AlgorithmDimension.ALGORITHM_DIM);
        // If the dimension is missing, nothing happens. No return position is saved here, unlike
        // in ArrayTeleporterBlock.
        if (algoLevel != null) {
            player.teleportTo(algoLevel,
                    27.5, 200.0, 10.5,
                    player.getYRot(), player.getXRot());
        }
    }
}
