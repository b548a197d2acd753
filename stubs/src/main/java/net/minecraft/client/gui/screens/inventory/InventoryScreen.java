// Stand-in for Minecraft's InventoryScreen (host): the player's survival inventory; draws nothing of its own.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class InventoryScreen extends Screen {
    public InventoryScreen() {
        super(Component.translatable("container.crafting"));
    }
}
