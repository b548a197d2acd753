// Stand-in for Minecraft's ByteBufCodecs (host): the basic StreamCodecs over netty buffers.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import java.util.Collection;
import java.util.function.IntFunction;
import net.minecraft.network.Utf8String;
import net.minecraft.network.VarInt;

/**
 * Only these six codecs and collection exist here, a small part of Minecraft's ByteBufCodecs.
 */
public interface ByteBufCodecs {
    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(VarInt::write, VarInt::read);
    StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
    StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of(ByteBuf::writeDouble, ByteBuf::readDouble);
    StreamCodec<ByteBuf, String> STRING_UTF8 = StreamCodec.of(
            (buf, s) -> Utf8String.write(buf, s, Utf8String.MAX_LENGTH),
            buf -> Utf8String.read(buf, Utf8String.MAX_LENGTH));

    static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(
            IntFunction<C> factory, StreamCodec<? super B, V> codec) {
        return StreamCodec.of((buf, values) -> {
            VarInt.write(buf, values.size());
            for (V v : values) codec.encode(buf, v);
        }, buf -> {
            int count = VarInt.read(buf);
            if (count < 0) throw new IllegalStateException("Negative collection size " + count);
            C values = factory.apply(Math.min(count, 65536));
            for (int i = 0; i < count; i++) values.add(codec.decode(buf));
            return values;
        });
    }
}
