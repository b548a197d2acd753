// Stand-in for Minecraft's GuiGraphics (host).
package net.minecraft.client.gui;

public class GuiGraphics {
}
