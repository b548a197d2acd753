// Stand-in for Minecraft's ChatScreen (host).
package net.minecraft.client.gui.screens;

public class ChatScreen extends Screen {
}
