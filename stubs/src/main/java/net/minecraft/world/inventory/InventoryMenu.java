// Stand-in for Minecraft's InventoryMenu (host): the player's own inventory menu, always open.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    public final boolean active;

    public InventoryMenu(Inventory playerInventory, boolean active, Player owner) {
        super(null, 0);
        this.active = active;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Always empty here, unlike the real menu, which moves a shift-clicked stack between slot
        // groups.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }
}
