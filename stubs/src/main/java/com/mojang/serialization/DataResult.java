// Stand-in for DataFixerUpper's DataResult (library): a value or an error message.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

public final class DataResult<R> {
    private final R value;
    private final String error;

    private DataResult(R value, String error) {
        this.value = value;
        this.error = error;
    }

    public static <R> DataResult<R> success(R result) {
        return new DataResult<>(result, null);
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        // The supplier is called at once here; DataFixerUpper keeps it and builds the text only
        // when asked, and may carry a partial result.
        return new DataResult<>(null, message.get());
    }

    public boolean isSuccess() {
        return error == null;
    }

    public Optional<R> result() {
        return isSuccess() ? Optional.ofNullable(value) : Optional.empty();
    }

    public R getOrThrow() {
        if (error != null) throw new IllegalStateException(error);
        return value;
    }

    public <T> DataResult<T> map(Function<? super R, ? extends T> function) {
        return error != null ? new DataResult<>(null, error) : success(function.apply(value));
    }

    @Override
    public String toString() {
        return error != null ? "DataResult.Error['" + error + "']" : "DataResult.Success[" + value + "]";
    }
}
