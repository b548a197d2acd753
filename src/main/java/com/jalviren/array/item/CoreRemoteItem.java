package com.jalviren.array.item;

import com.jalviren.array.entity.FriendlyKernelEntity;
import com.jalviren.array.entity.ModEntities;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Using a remote brings out a Friendly Kernel owned by the user and spends the remote. Dismissing
 * the kernel (shift-right-click with a chest) gives the remote back, so one remote stands for one
 * kernel.
 */
public class CoreRemoteItem extends Item {

    public CoreRemoteItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level instanceof ServerLevel serverLevel) {
            FriendlyKernelEntity kernel = ModEntities.FRIENDLY_KERNEL.get().create(serverLevel);
            if (kernel == null) return InteractionResultHolder.fail(stack);
            kernel.moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), 0.0f);
            kernel.setOwnerUUID(player.getUUID());
            serverLevel.addFreshEntity(kernel);
            if (!player.getAbilities().instabuild) stack.shrink(1);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }
}
