// Stand-in for Minecraft's GuiEventListener (host): the element type a screen's children have.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
}
