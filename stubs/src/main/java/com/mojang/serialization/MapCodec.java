// Stand-in for DataFixerUpper's MapCodec (library): a set of named fields read from and written to a plain map.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public abstract class MapCodec<A> {
    /**
     * Keys are plain strings in a list; DataFixerUpper's keys takes DynamicOps and returns a
     * stream.
     */
    public abstract List<String> keys();

    public abstract DataResult<A> decode(Map<String, Object> input);

    public abstract DataResult<Map<String, Object>> encode(A input, Map<String, Object> prefix);

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    @SuppressWarnings("unchecked")
    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            @Override
            public DataResult<Object> encodeStart(A input) {
                return self.encode(input, new LinkedHashMap<>()).map(m -> m);
            }

            @Override
            public DataResult<A> parse(Object input) {
                if (!(input instanceof Map<?, ?> map)) return DataResult.error(() -> "Not a map: " + input);
                return self.decode((Map<String, Object>) map);
            }
        };
    }

    @Override
    public String toString() {
        return "MapCodec" + keys();
    }
}
