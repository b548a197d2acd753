/*
 * Swaps any vanilla title screen for BrokenArrayTitleScreen as it opens, and reapplies the custom
 * layout once that screen's init finishes; both handlers act only while the custom-menu flag is on
 * or cannot be read. The opening handler runs at the highest priority and the init handler at the
 * lowest, so the layout comes after listeners of higher priority have run.
 */
package com.jalviren.array.client.menu;

import com.jalviren.array.Config;

import net.minecraft.client.gui.screens.TitleScreen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "brokenarray", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public class ClientScreenHooks {

    /**
     * HIGHEST priority — подменяем TitleScreen на наш.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onScreenOpen(ScreenEvent.Opening event) {
        if (!(event.getNewScreen() instanceof TitleScreen)) return;
        // Our screen is itself a TitleScreen; returning here stops it from being replaced again.
        if (event.getNewScreen() instanceof BrokenArrayTitleScreen) return;
        boolean enabled;
        // Same fallback as the screen's own check: a failed config read counts as enabled.
        try { enabled = Config.ENABLE_CUSTOM_MENU.get(); } catch (Exception e) { enabled = true; }
        if (!enabled) return;
        event.setNewScreen(new BrokenArrayTitleScreen());
    }

    /** После init — принудительно применяем layout */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (!(event.getScreen() instanceof BrokenArrayTitleScreen)) return;
        boolean enabled;
        try { enabled = Config.ENABLE_CUSTOM_MENU.get(); } catch (Exception e) { enabled = true; }
        if (!enabled) return;
        BrokenArrayTitleScreen screen = (BrokenArrayTitleScreen) event.getScreen();
        screen.reapplyLayout();
    }
}
