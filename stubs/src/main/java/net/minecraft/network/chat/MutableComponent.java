// Stand-in for Minecraft's MutableComponent (host).
package net.minecraft.network.chat;

public class MutableComponent implements Component {
}
