// Stand-in for Minecraft's CommonComponents (host): shared constant components.
package net.minecraft.network.chat;

public class CommonComponents {
    public static final Component EMPTY = Component.empty();
}
