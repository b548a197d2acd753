// Stand-in for Minecraft's GuiEventListener (host): the element type a screen's children have, which may take a click.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
    default boolean mouseClicked(double mouseX, double mouseY, int button) {
        return false;
    }
}
