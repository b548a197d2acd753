// Stand-in for Minecraft's StreamCodec (host).
package net.minecraft.network.codec;

public interface StreamCodec<B, V> {
}
