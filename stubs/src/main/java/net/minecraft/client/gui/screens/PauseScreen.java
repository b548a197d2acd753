// Stand-in for Minecraft's PauseScreen (host): the game menu that Escape opens in a world.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    public PauseScreen() {
        super(Component.literal("Game Menu"));
    }
}
