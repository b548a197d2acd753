// Stand-in for Minecraft's DeathScreen (host).
package net.minecraft.client.gui.screens;

public class DeathScreen extends Screen {
}
