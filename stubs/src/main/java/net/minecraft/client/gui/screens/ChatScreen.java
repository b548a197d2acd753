// Stand-in for Minecraft's ChatScreen (host): the chat input screen with its initial text.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class ChatScreen extends Screen {
    private final String initial;

    public ChatScreen(String initial) {
        super(Component.literal("Chat screen"));
        this.initial = initial;
    }
}
