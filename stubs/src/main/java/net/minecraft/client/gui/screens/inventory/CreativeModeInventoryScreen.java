// Stand-in for Minecraft's CreativeModeInventoryScreen (host): the creative inventory, which builds every registered tab's items when it opens.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;

public class CreativeModeInventoryScreen extends Screen {
    public CreativeModeInventoryScreen() {
        super(Component.empty());
    }

    @Override
    protected void init() {
        // The operator items tab is an option that is off by default.
        CreativeModeTab.ItemDisplayParameters parameters = new CreativeModeTab.ItemDisplayParameters(false, minecraft.level.registryAccess());
        for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) tab.buildContents(parameters);
    }
}
