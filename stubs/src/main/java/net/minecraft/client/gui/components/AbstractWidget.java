// Stand-in for Minecraft's AbstractWidget (host).
package net.minecraft.client.gui.components;

public abstract class AbstractWidget {
}
