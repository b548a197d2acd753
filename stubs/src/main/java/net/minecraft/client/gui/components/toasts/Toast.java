// Stand-in for Minecraft's Toast (host): a popup shown in the top-right corner.
package net.minecraft.client.gui.components.toasts;

public interface Toast {
}
