/*
 * Locks any DeathScreen on the client: while locked, its widgets are hidden on every render and
 * after every init, and mouse presses on it are cancelled. Other code starts the lock with
 * setLocked(true) and ends it with setLocked(false) or reset(). All state is static and shared by
 * every death screen. If the lock outlasts a fixed number of rendered frames, it clears itself and
 * the client disconnects with a literal message.
 */
package com.jalviren.array.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "brokenarray", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public class ConvexDeathScreenHandler {

    /**
     * While locked, autoUnlockTicks is positive. It is -1 whenever no countdown is running.
     */
    private static boolean isLocked = false;
    private static int autoUnlockTicks = -1;
    // Set while widgets of a death screen have been hidden and not yet shown again
    private static boolean buttonsHidden = false;
    // Counted down once per rendered frame of the locked death screen
    private static final int AUTO_UNLOCK_AFTER = 300;

    public static void setLocked(boolean locked) {
        isLocked = locked;
        System.out.println("[BrokenArray] Death screen locked: " + locked);

        if (locked) {
            autoUnlockTicks = AUTO_UNLOCK_AFTER;
        } else {
            autoUnlockTicks = -1;
        }
    }

    public static boolean isLocked() {
        return isLocked;
    }

    /**
     * buttonsHidden is left set, so widgets hidden earlier become visible on the next unlocked
     * death screen frame.
     */
    public static void reset() {
        System.out.println("[BrokenArray] ConvexDeathScreenHandler reset");
        isLocked = false;
        autoUnlockTicks = -1;
    }

    @SubscribeEvent
    public static void onScreenRender(ScreenEvent.Render.Pre event) {
        if (!(event.getScreen() instanceof DeathScreen)) return;
        if (!isLocked) {
            if (buttonsHidden) showButtons(event.getScreen());
            return;
        }

        if (autoUnlockTicks > 0) {
            autoUnlockTicks--;
            if (autoUnlockTicks <= 0) {
                System.out.println("[BrokenArray] Auto-unlock triggered (server unlock packet not received in time)");
                isLocked = false;
                autoUnlockTicks = -1;

                Minecraft mc = Minecraft.getInstance();
                if (mc.getConnection() != null) {
                    mc.getConnection().getConnection().disconnect(Component.literal("§f§lERROR.PLAYER.NOT_FOUND"));
                }
                // Returning before hideButtons leaves the widgets as they are for this frame; the
                // unlocked branch above shows them on the next death screen frame.
                return;
            }
        }

        hideButtons(event.getScreen());
    }

    /**
     * Init rebuilds the widget list, for example on a resize, so the new buttons would stay
     * visible until the next render without this call.
     */
    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (!(event.getScreen() instanceof DeathScreen)) return;
        if (!isLocked) return;
        hideButtons(event.getScreen());
    }

    @SubscribeEvent
    public static void onMouseClick(ScreenEvent.MouseButtonPressed.Pre event) {
        if (!(event.getScreen() instanceof DeathScreen)) return;
        if (!isLocked) return;
        event.setCanceled(true);
    }

    private static void hideButtons(Screen screen) {
        buttonsHidden = true;
        screen.children().forEach(widget -> {
            if (widget instanceof AbstractWidget button) {
                button.visible = false;
            }
        });
    }

    private static void showButtons(Screen screen) {
        buttonsHidden = false;
        screen.children().forEach(widget -> {
            if (widget instanceof AbstractWidget button) {
                button.visible = true;
            }
        });
    }
}
