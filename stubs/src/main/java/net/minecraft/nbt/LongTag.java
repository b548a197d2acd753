// Stand-in for Minecraft's LongTag (host): a 64-bit NBT number.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * valueOf always allocates a new tag here, unlike the game's LongTag, which reuses cached
 * instances for small values.
 */
public class LongTag extends NumericTag {
    private final long data;

    LongTag(long data) {
        this.data = data;
    }

    public static LongTag valueOf(long data) {
        return new LongTag(data);
    }

    @Override
    public long getAsLong() {
        return data;
    }

    @Override
    public Number getAsNumber() {
        return data;
    }

    @Override
    public byte getId() {
        return TAG_LONG;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeLong(data);
    }

    @Override
    public LongTag copy() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof LongTag l && l.data == data);
    }

    @Override
    public int hashCode() {
        return Long.hashCode(data);
    }

    @Override
    public String toString() {
        return data + "L";
    }
}
