// Stand-in for Minecraft's FriendlyByteBuf (host).
package net.minecraft.network;

public class FriendlyByteBuf extends io.netty.buffer.UnpooledHeapByteBuf {
    public FriendlyByteBuf() {
        super(io.netty.buffer.UnpooledByteBufAllocator.DEFAULT, 256, Integer.MAX_VALUE);
    }
}
