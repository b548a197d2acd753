// Stand-in for Minecraft's ListTag (host).
package net.minecraft.nbt;

public class ListTag extends java.util.AbstractList<Tag> implements Tag {
    private final java.util.List<Tag> list = new java.util.ArrayList<>();

    @Override
    public Tag get(int i) {
        return list.get(i);
    }

    @Override
    public int size() {
        return list.size();
    }
}
