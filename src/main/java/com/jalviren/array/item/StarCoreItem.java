/*
 * Plain item with no behavior beyond passing its properties to Item.
 */
package com.jalviren.array.item;

import net.minecraft.world.item.Item;

public class StarCoreItem extends Item {
    public StarCoreItem(Properties properties) {
        super(properties);
    }
}
