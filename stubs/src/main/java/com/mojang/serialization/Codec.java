// Stand-in for DataFixerUpper's Codec (library): converts a value to and from plain data (maps, lists, strings, numbers, booleans).
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Works on plain Java objects with no DynamicOps argument, unlike DataFixerUpper's encodeStart and
 * parse.
 */
public interface Codec<A> {
    DataResult<Object> encodeStart(A input);

    DataResult<A> parse(Object input);

    static <A> Codec<A> of(Function<? super A, Object> encoder, Function<Object, DataResult<A>> decoder) {
        return new Codec<>() {
            @Override
            public DataResult<Object> encodeStart(A input) {
                return DataResult.success(encoder.apply(input));
            }

            @Override
            public DataResult<A> parse(Object input) {
                return decoder.apply(input);
            }
        };
    }

    static <A> Codec<A> unit(A value) {
        return unit(() -> value);
    }

    static <A> Codec<A> unit(Supplier<A> value) {
        return of(a -> new LinkedHashMap<String, Object>(), input -> DataResult.success(value.get()));
    }

    default MapCodec<A> fieldOf(String name) {
        Codec<A> element = this;
        return new MapCodec<>() {
            @Override
            public List<String> keys() {
                return List.of(name);
            }

            @Override
            public DataResult<A> decode(Map<String, Object> input) {
                if (!input.containsKey(name)) return DataResult.error(() -> "No key " + name + " in " + input);
                return element.parse(input.get(name));
            }

            @Override
            public DataResult<Map<String, Object>> encode(A value, Map<String, Object> prefix) {
                return element.encodeStart(value).map(encoded -> {
                    prefix.put(name, encoded);
                    return prefix;
                });
            }
        };
    }
}
