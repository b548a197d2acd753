/*
 * Item class for the obsolete fragment: adds two fixed tooltip lines and always renders with the
 * enchantment glint.
 */
package com.jalviren.array.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public class ObsoleteFragmentItem extends Item {

    public ObsoleteFragmentItem(Properties props) {
        super(props);
    }

    /**
     * The custom lines are added before calling super, so they appear above whatever the base
     * class appends.
     */
    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {

        tooltip.add(
            Component.literal("A shard of what once ruled.")
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC)
        );

        tooltip.add(
            Component.literal("Combine with a Nether Star or Netherite Sword to reforge.")
                .withStyle(ChatFormatting.GRAY)
        );

        super.appendHoverText(stack, context, tooltip, flag);
    }

    /**
     * Returns true for every stack, so the glint shows even without enchantments.
     */
    @Override
    public boolean isFoil(ItemStack stack) {
        return true;
    }
}
