// Stand-in for Minecraft's StreamEncoder (host): writes a value to a buffer.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamEncoder<O, T> {
    void encode(O buffer, T value);
}
