// Stand-in for Minecraft's Component (host).
package net.minecraft.network.chat;

public interface Component {
}
