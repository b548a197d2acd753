// Stand-in for Minecraft's CommonComponents (host).
package net.minecraft.network.chat;

public class CommonComponents {
}
