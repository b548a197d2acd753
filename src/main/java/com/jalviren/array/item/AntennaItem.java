package com.jalviren.array.item;

import net.minecraft.world.item.Item;

/**
 * Plain item with no special behavior on its own.
 */
public class AntennaItem extends Item {

    /**
     * Passes properties straight to Item, adding no behavior.
     */
    public AntennaItem(Properties properties) {
        super(properties);
    }
}
