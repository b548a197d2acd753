// Stand-in for Minecraft's ListTag (host): an NBT list whose elements share one type.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The shared element type is taken from the first tag added, checked on every set and add, reset
 * to end when the list empties, and recomputed from the first element on write; a tag whose id is
 * end is refused.
 */
public class ListTag extends java.util.AbstractList<Tag> implements Tag {
    private final List<Tag> list;
    private byte type;

    public ListTag() {
        this(new ArrayList<>(), TAG_END);
    }

    ListTag(List<Tag> list, byte type) {
        this.list = list;
        this.type = type;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        type = list.isEmpty() ? TAG_END : list.get(0).getId();
        out.writeByte(type);
        out.writeInt(list.size());
        for (Tag t : list) t.write(out);
    }

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    public int getElementType() {
        return type;
    }

    private boolean updateType(Tag tag) {
        if (tag.getId() == TAG_END) return false;
        if (type == TAG_END) {
            type = tag.getId();
            return true;
        }
        return type == tag.getId();
    }

    @Override
    public Tag get(int i) {
        return list.get(i);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public Tag set(int i, Tag tag) {
        Tag old = list.get(i);
        if (!setTag(i, tag)) throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
        return old;
    }

    @Override
    public void add(int i, Tag tag) {
        if (!addTag(i, tag)) throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
    }

    public boolean setTag(int i, Tag tag) {
        if (!updateType(tag)) return false;
        list.set(i, tag);
        return true;
    }

    public boolean addTag(int i, Tag tag) {
        if (!updateType(tag)) return false;
        list.add(i, tag);
        return true;
    }

    @Override
    public Tag remove(int i) {
        Tag old = list.remove(i);
        if (list.isEmpty()) type = TAG_END;
        return old;
    }

    @Override
    public void clear() {
        list.clear();
        type = TAG_END;
    }

    public CompoundTag getCompound(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public ListTag getList(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof ListTag l ? l : new ListTag();
    }

    public short getShort(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof NumericTag n && n.getId() == TAG_SHORT ? n.getAsShort() : 0;
    }

    public int getInt(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof NumericTag n && n.getId() == TAG_INT ? n.getAsInt() : 0;
    }

    public int[] getIntArray(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof ArrayTag a && a.getId() == TAG_INT_ARRAY ? (int[]) a.array() : new int[0];
    }

    public long[] getLongArray(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof ArrayTag a && a.getId() == TAG_LONG_ARRAY ? (long[]) a.array() : new long[0];
    }

    public double getDouble(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof NumericTag n && n.getId() == TAG_DOUBLE ? n.getAsDouble() : 0.0;
    }

    public float getFloat(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof NumericTag n && n.getId() == TAG_FLOAT ? n.getAsFloat() : 0.0F;
    }

    public String getString(int i) {
        if (i < 0 || i >= list.size()) return "";
        Tag t = list.get(i);
        return t.getId() == TAG_STRING ? t.getAsString() : t.toString();
    }

    @Override
    public ListTag copy() {
        List<Tag> copy = new ArrayList<>();
        for (Tag t : list) copy.add(t.copy());
        return new ListTag(copy, type);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof ListTag l && list.equals(l.list));
    }

    @Override
    public int hashCode() {
        return list.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append(list.get(i));
        }
        return sb.append(']').toString();
    }
}
