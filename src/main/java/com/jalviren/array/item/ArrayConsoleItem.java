package com.jalviren.array.item;

import com.jalviren.array.block.ArrayConsoleBlock;

import net.minecraft.world.item.BlockItem;

/**
 * The console's block item; it places ArrayConsoleBlock.
 */
public class ArrayConsoleItem extends BlockItem {

    public ArrayConsoleItem(ArrayConsoleBlock block, Properties properties) {
        super(block, properties);
    }
}
