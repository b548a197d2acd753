package com.jalviren.array.lorebook;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The lore book. Using it opens the lore book menu on the server; the unlocked entries it shows
 * reach the client through SyncLoreBookPacket, which LoreBookEvents sends.
 */
public class LoreBookItem extends Item {

    public LoreBookItem() {
        super(new Item.Properties().stacksTo(1));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!level.isClientSide()) {
            player.openMenu(LoreBookMenu.provider());
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }
}
