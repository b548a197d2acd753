// Stand-in for Minecraft's Style (host).
package net.minecraft.network.chat;

public class Style {
}
