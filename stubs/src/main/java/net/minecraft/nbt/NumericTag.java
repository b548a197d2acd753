// Stand-in for Minecraft's NumericTag (host): an NBT number readable as any primitive.
package net.minecraft.nbt;

/**
 * Every primitive getter converts getAsNumber() with Java's Number widening or narrowing.
 */
public abstract class NumericTag implements Tag {
    protected NumericTag() {
    }

    public abstract Number getAsNumber();

    public long getAsLong() {
        return getAsNumber().longValue();
    }

    public int getAsInt() {
        return getAsNumber().intValue();
    }

    public short getAsShort() {
        return getAsNumber().shortValue();
    }

    public byte getAsByte() {
        return getAsNumber().byteValue();
    }

    public double getAsDouble() {
        return getAsNumber().doubleValue();
    }

    public float getAsFloat() {
        return getAsNumber().floatValue();
    }
}
