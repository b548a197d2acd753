package com.jalviren.array.lorebook;

import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Server-side menu for the lore book screen.
 *
 * The menu has no slots; it only backs the display GUI.
 * The visual layout lives in LoreBookScreen.
 *
 * quickMoveStack returns ItemStack.EMPTY (no shift-click behavior needed).
 */
public class LoreBookMenu extends AbstractContainerMenu {

    /**
     * Registered in LoreBookMod and assigned there during common setup.
     */
    public static DeferredHolder<MenuType<?>, MenuType<LoreBookMenu>> TYPE;

    /**
     * TYPE must be assigned by common setup before any menu is built; while it is null this
     * throws.
     */
    public LoreBookMenu(int windowId, Inventory playerInventory) {
        super(TYPE.get(), windowId);
        // No container slots to add, this is a pure display GUI.
    }

    /**
     * Returns a MenuProvider, the server-side factory that creates the menu instance.
     */
    public static MenuProvider provider() {
        return new MenuProvider() {
            @Override
            public Component getDisplayName() {
                // A fixed literal title with no translation key.
                return Component.literal("Lore Book");
            }

            @Override
            public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
                return new LoreBookMenu(id, inv);
            }
        };
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // With no slots there is nothing to move, so shift-click does nothing.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // Stays open whatever the player's position or held item.
        return true;
    }
}
