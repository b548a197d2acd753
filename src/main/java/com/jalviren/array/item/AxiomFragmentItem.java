package com.jalviren.array.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Dropped by Axiom; ModEvents keeps it through death and ExecVoid never moves it. Like the
 * obsolete fragment, every stack glints.
 */
public class AxiomFragmentItem extends Item {

    public AxiomFragmentItem(Properties props) {
        super(props);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        return true;
    }
}
