// Stand-in for Minecraft's FriendlyByteBuf (host): a big-endian view sharing a netty buffer's bytes and indices, with the game's VarInt, string and UUID encodings.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.SwappedByteBuf;
import io.netty.buffer.Unpooled;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * VarInt and string encoding is passed to the VarInt and Utf8String helpers.
 */
@SuppressWarnings("deprecation")
public class FriendlyByteBuf extends SwappedByteBuf {
    public FriendlyByteBuf(ByteBuf source) {
        super(source.order(ByteOrder.LITTLE_ENDIAN));
    }

    public FriendlyByteBuf() {
        this(Unpooled.buffer());
    }

    public FriendlyByteBuf writeVarInt(int value) {
        VarInt.write(this, value);
        return this;
    }

    public int readVarInt() {
        return VarInt.read(this);
    }

    public FriendlyByteBuf writeUtf(String value) {
        return writeUtf(value, Utf8String.MAX_LENGTH);
    }

    public FriendlyByteBuf writeUtf(String value, int maxLength) {
        Utf8String.write(this, value, maxLength);
        return this;
    }

    public String readUtf() {
        return readUtf(Utf8String.MAX_LENGTH);
    }

    public String readUtf(int maxLength) {
        return Utf8String.read(this, maxLength);
    }

    public FriendlyByteBuf writeUUID(UUID uuid) {
        writeLong(uuid.getMostSignificantBits());
        writeLong(uuid.getLeastSignificantBits());
        return this;
    }

    public UUID readUUID() {
        return new UUID(readLong(), readLong());
    }

    /**
     * Throws IllegalStateException, also for negative sizes; the game's version throws
     * DecoderException for oversized lengths.
     */
    public byte[] readByteArray() {
        int length = readVarInt();
        if (length < 0 || length > readableBytes()) {
            throw new IllegalStateException("ByteArray with size " + length + " is bigger than allowed " + readableBytes());
        }
        byte[] bytes = new byte[length];
        readBytes(bytes);
        return bytes;
    }
}
