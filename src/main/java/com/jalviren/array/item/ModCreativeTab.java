/*
 * Defines one creative-mode tab for the brokenarray namespace and fills it with the mod's items.
 * The tab goes through a deferred register, so neither the builder nor its contents run when the
 * class loads. Once register hands that register to the mod event bus, the registry event creates
 * the tab. The contents lambda runs later, each time the tab's items are rebuilt, and it reads
 * holders from ModItems and LoreBookMod, which must be bound by then.
 */
package com.jalviren.array.item;

import com.jalviren.array.lorebook.LoreBookMod;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModCreativeTab {

    /**
     * Entries added here are only queued; they reach the creative tab registry once register has
     * been called with the mod bus.
     */
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "brokenarray");

    /**
     * Items show in the tab in the order of the accept calls below, and adding the same item twice
     * makes vanilla throw when the contents are built. Items not accepted here, such as
     * AXIOMS_GAUNTLET, do not appear in this tab. The icon is a supplier, so the void item is read
     * only when the tab is drawn, after item registration.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> BROKEN_ARRAY_TAB =
        TABS.register("brokenarray_tab", () -> CreativeModeTab.builder()
            .title(Component.literal("The Broken Array"))
            .icon(() -> new ItemStack(ModItems.VOID.get()))
            .displayItems((params, output) -> {

                // Lore book
                output.accept(LoreBookMod.LORE_BOOK.get());

                // Plushies
                output.accept(ModItems.LEGENDSND_PLUSHIE.get());
                output.accept(ModItems.TIFFY_PLUSHIE.get());
                output.accept(ModItems.AGNES_PLUSHIE.get());
                output.accept(ModItems.HAZEL_PLUSHIE.get());
                output.accept(ModItems.TETO_PLUSHIE.get());
                output.accept(ModItems.MIYABI_PLUSHIE.get());
                output.accept(ModItems.OKAYU_PLUSHIE.get());

             output.accept(ModItems.HAZELS_BLOSSOM.get());

             output.accept(ModItems.OSSUS_EMBER_CORE.get());
             output.accept(ModItems.AXIOMS_FRAGMENT.get());
             output.accept(ModItems.CROWN_FRAGMENT.get());
             output.accept(ModItems.OBSOLETE_FRAGMENT.get());
             output.accept(ModItems.DIVINE_CROWN.get());
             output.accept(ModItems.REAPER_SCYTHE.get());

                // Antenna
                output.accept(ModItems.WYRMBITE.get());
                output.accept(ModItems.STAR_CORE.get());
                output.accept(ModItems.ANTENNA.get());
                output.accept(ModItems.SIGNAL.get());
                output.accept(ModItems.CORE_REMOTE.get());

                // Music discs
                output.accept(ModItems.BINARY_DISC.get());
                output.accept(ModItems.DISC_21.get());
                output.accept(ModItems.DISC_22.get());
                output.accept(ModItems.DISC_23.get());
                output.accept(ModItems.DISC_24.get());

                // Blocks
                output.accept(ModItems.ARRAY_BLOCK.get());
                output.accept(ModItems.ARRAY_CONSOLE.get());
                output.accept(ModItems.ARRAY_EXIT.get());
                output.accept(ModItems.EMPTYSPACE.get());
                output.accept(ModItems.ARRAY_TELEPORTER.get());
                output.accept(ModItems.ARRAY_FORTIFICATION.get());
                output.accept(ModItems.THE_FINALITY.get());
                output.accept(ModItems.VOIDED_BLOCK.get());
                output.accept(ModItems.REALITY.get());

                // Math symbol blocks
                output.accept(ModItems.EQUATION_BLOCK.get());
                output.accept(ModItems.DELTA.get());
                output.accept(ModItems.EQUALS.get());
                output.accept(ModItems.FX.get());
                output.accept(ModItems.INFINITY.get());
                output.accept(ModItems.INTEGRAL.get());
                output.accept(ModItems.PI.get());
                output.accept(ModItems.SIGMA.get());
                output.accept(ModItems.SQRT.get());
                output.accept(ModItems.THEREFORE.get());

                // Special Blocks
                output.accept(ModItems.VOID.get());
                output.accept(ModItems.INVALID_ITEM_ID.get());
            })
            .build()
    );

    /**
     * Must be called once, during mod construction, with the mod event bus; without it the tab
     * holder never binds and BROKEN_ARRAY_TAB.get() fails.
     */
    public static void register(IEventBus modEventBus) {
        TABS.register(modEventBus);
    }
}
