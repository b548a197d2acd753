// Stand-in for Minecraft's byte, short, int, float and double NBT tags (host): one class keyed by type id.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * equals compares boxed values, so a byte tag holding Integer 1 differs from one holding Byte 1;
 * build each tag with its id's box.
 */
final class NumberTag extends NumericTag {
    private final byte id;
    private final Number value;

    NumberTag(byte id, Number value) {
        this.id = id;
        this.value = value;
    }

    @Override
    public Number getAsNumber() {
        return value;
    }

    @Override
    public byte getId() {
        return id;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        switch (id) {
            case TAG_BYTE -> out.writeByte(value.byteValue());
            case TAG_SHORT -> out.writeShort(value.shortValue());
            case TAG_INT -> out.writeInt(value.intValue());
            case TAG_FLOAT -> out.writeFloat(value.floatValue());
            default -> out.writeDouble(value.doubleValue());
        }
    }

    @Override
    public Tag copy() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof NumberTag n && n.id == id && n.value.equals(value));
    }

    @Override
    public int hashCode() {
        return 31 * id + value.hashCode();
    }

    @Override
    public String toString() {
        return switch (id) {
            case TAG_BYTE -> value + "b";
            case TAG_SHORT -> value + "s";
            case TAG_FLOAT -> value + "f";
            case TAG_DOUBLE -> value + "d";
            default -> String.valueOf(value);
        };
    }
}
