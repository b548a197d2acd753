package com.jalviren.array.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Dropped by Ossus; EquationBlock takes it as its key and LoreBookKeepOnDeath keeps it through
 * death. Like the obsolete fragment, every stack glints.
 */
public class OssusEmberCoreItem extends Item {

    public OssusEmberCoreItem(Properties props) {
        super(props);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        return true;
    }
}
