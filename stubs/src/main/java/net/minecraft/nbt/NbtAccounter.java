// Stand-in for Minecraft's NbtAccounter (host): the size budget of an NBT read (only the depth is checked).
package net.minecraft.nbt;

public class NbtAccounter {
    private final long quota;
    private final int maxDepth;

    public NbtAccounter(long quota, int maxDepth) {
        this.quota = quota;
        this.maxDepth = maxDepth;
    }

    public static NbtAccounter create(long quota) {
        return new NbtAccounter(quota, Tag.MAX_DEPTH);
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter(Long.MAX_VALUE, Tag.MAX_DEPTH);
    }

    int maxDepth() {
        return maxDepth;
    }
}
