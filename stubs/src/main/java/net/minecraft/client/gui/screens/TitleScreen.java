// Stand-in for Minecraft's TitleScreen (host): the main menu screen.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.literal("Title Screen"));
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
