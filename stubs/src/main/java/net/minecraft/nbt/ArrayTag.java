// Stand-in for Minecraft's byte, int and long array NBT tags (host): one class keyed by type id.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * Text output differs from the game's: byte and long array elements print without suffixes, as
 * [B;1,2] rather than [B;1B,2B].
 */
final class ArrayTag implements Tag {
    private final byte id;
    private final Object array;

    ArrayTag(byte id, Object array) {
        this.id = id;
        this.array = array;
    }

    Object array() {
        return array;
    }

    @Override
    public byte getId() {
        return id;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        if (array instanceof byte[] b) {
            out.writeInt(b.length);
            out.write(b);
        } else if (array instanceof int[] a) {
            out.writeInt(a.length);
            for (int v : a) out.writeInt(v);
        } else {
            long[] l = (long[]) array;
            out.writeInt(l.length);
            for (long v : l) out.writeLong(v);
        }
    }

    @Override
    public Tag copy() {
        if (array instanceof byte[] b) return new ArrayTag(id, b.clone());
        if (array instanceof int[] a) return new ArrayTag(id, a.clone());
        return new ArrayTag(id, ((long[]) array).clone());
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof ArrayTag t && t.id == id && Arrays.deepEquals(new Object[]{array}, new Object[]{t.array}));
    }

    @Override
    public int hashCode() {
        return Arrays.deepHashCode(new Object[]{array});
    }

    @Override
    public String toString() {
        String prefix = id == TAG_BYTE_ARRAY ? "B;" : id == TAG_INT_ARRAY ? "I;" : "L;";
        String body = array instanceof byte[] b ? Arrays.toString(b) : array instanceof int[] a ? Arrays.toString(a) : Arrays.toString((long[]) array);
        return "[" + prefix + body.substring(1, body.length() - 1).replace(" ", "") + "]";
    }
}
