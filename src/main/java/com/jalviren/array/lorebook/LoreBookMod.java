package com.jalviren.array.lorebook;

import com.jalviren.array.lorebook.network.SyncLoreBookPacket;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Self-contained registrar for everything the lore book system needs:
 *  - LoreBookItem (the item itself)
 *  - LoreBookMenu (server-side menu type)
 *  - SyncLoreBookPacket (client-bound payload)
 *
 * And wires up the matching client screen via MOD bus RegisterMenuScreensEvent.
 *
 * Call LoreBookMod.register(modBus) once with the mod event bus.
 */
public final class LoreBookMod {

    // -------------------------------------------------------------------------
    // Item registration
    // -------------------------------------------------------------------------

    private static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(Registries.ITEM, "brokenarray");

    /**
     * LORE_BOOK.get() throws until item registration has run, which is why the login handler
     * checks isBound first.
     */
    public static final DeferredHolder<Item, LoreBookItem> LORE_BOOK =
            ITEMS.register("lore_book", LoreBookItem::new);

    // -------------------------------------------------------------------------
    // Menu type registration
    // -------------------------------------------------------------------------

    private static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "brokenarray");

    /**
     * The extra data buffer from the client is ignored; the menu is built from the window id and
     * inventory only.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<LoreBookMenu>> LORE_BOOK_MENU =
            MENUS.register("lore_book_menu", () ->
                    IMenuTypeExtension.create((windowId, inv, data) ->
                            new LoreBookMenu(windowId, inv)
                    )
            );

    // -------------------------------------------------------------------------
    // Init
    // -------------------------------------------------------------------------

    /**
     * Registers the deferred registers and the MOD bus listeners on the
     * given mod event bus. The screen listener is only added on the client.
     */
    public static void register(IEventBus modBus) {
        // Both registers must be attached before the registry events fire, so register(modBus) has
        // to be called during mod construction.
        ITEMS.register(modBus);
        MENUS.register(modBus);
        modBus.addListener(LoreBookMod::onMenuTypesReady);
        // Screen classes are client-only, so this listener is never added on a dedicated server.
        if (FMLEnvironment.dist.isClient()) {
            modBus.addListener(LoreBookMod::onRegisterScreens);
        }
        modBus.addListener(LoreBookMod::onRegisterPayloads);
    }

    // -------------------------------------------------------------------------
    // MOD bus listeners
    // -------------------------------------------------------------------------

    /**
     * Assigns LoreBookMenu.TYPE during common setup.
     */
    private static void onMenuTypesReady(FMLCommonSetupEvent event) {
        // enqueueWork runs the assignment on the main thread after parallel setup. Before that,
        // TYPE is null.
        event.enqueueWork(() ->
                LoreBookMenu.TYPE = LORE_BOOK_MENU
        );
    }

    @SuppressWarnings("unchecked")
    private static void onRegisterScreens(RegisterMenuScreensEvent event) {
        event.register(
                LORE_BOOK_MENU.get(),
                (menu, inventory, title) -> new LoreBookScreen(menu, inventory, title)
        );
    }

    private static void onRegisterPayloads(RegisterPayloadHandlersEvent event) {
        // "1" is the payload protocol version, and client and server must agree on it.
        PayloadRegistrar reg = event.registrar("1");
        // Registered for server-to-client only, so the handler runs on the receiving client.
        reg.playToClient(SyncLoreBookPacket.TYPE,
                SyncLoreBookPacket.STREAM_CODEC,
                (packet, context) -> SyncLoreBookPacket.handle(packet, context));
    }

    /**
     * Static-only holder; never instantiated.
     */
    private LoreBookMod() {}
}
