// Stand-in for NeoForge's IClientItemExtensions (host): an item's client-side render hooks, asked of the item once.
package net.neoforged.neoforge.client.extensions.common;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public interface IClientItemExtensions {
    IClientItemExtensions DEFAULT = new IClientItemExtensions() {
    };

    default BlockEntityWithoutLevelRenderer getCustomRenderer() {
        return null;
    }

    /** The extensions the stack's item hands over through initializeClient, or the default ones. */
    static IClientItemExtensions of(ItemStack stack) {
        return Asked.BY_ITEM.computeIfAbsent(stack.getItem(), item -> {
            IClientItemExtensions[] given = {DEFAULT};
            item.initializeClient(extensions -> given[0] = extensions);
            return given[0];
        });
    }

    final class Asked {
        private static final Map<Item, IClientItemExtensions> BY_ITEM = new HashMap<>();
    }
}
