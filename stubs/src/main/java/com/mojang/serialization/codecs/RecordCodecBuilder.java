// Stand-in for DataFixerUpper's RecordCodecBuilder (library): a field codec with its getter, grouped into a record MapCodec.
package com.mojang.serialization.codecs;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class RecordCodecBuilder<O, F> {
    private final Function<O, F> getter;
    private final MapCodec<F> codec;

    private RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec) {
        this.getter = getter;
        this.codec = codec;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(getter, codec);
    }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) {
        return builder.apply(new Instance<>()).fieldCodec();
    }

    public MapCodec<F> fieldCodec() {
        return codec;
    }

    public static final class Instance<O> {
        private Instance() {
        }

        /**
         * Only single-field groups here; DataFixerUpper's Instance.group takes up to sixteen
         * fields.
         */
        public <F1> P1<O, F1> group(RecordCodecBuilder<O, F1> field1) {
            return new P1<>(field1);
        }
    }

    public static final class P1<O, F1> {
        private final RecordCodecBuilder<O, F1> field1;

        private P1(RecordCodecBuilder<O, F1> field1) {
            this.field1 = field1;
        }

        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function<F1, O> factory) {
            MapCodec<O> record = new MapCodec<>() {
                @Override
                public List<String> keys() {
                    return field1.codec.keys();
                }

                @Override
                public DataResult<O> decode(Map<String, Object> input) {
                    return field1.codec.decode(input).map(factory);
                }

                @Override
                public DataResult<Map<String, Object>> encode(O value, Map<String, Object> prefix) {
                    return field1.codec.encode(field1.getter.apply(value), prefix);
                }
            };
            return new RecordCodecBuilder<>(Function.identity(), record);
        }
    }
}
