/*
 * Carries one nullable value through map steps: a null value skips the mapper, a throwing mapper
 * is logged and gives an empty holder, and subscribe or orElse read the end result.
 */
package io.selvedex.sdk.a;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.o.Mapper;

import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * A value that may be absent; null and failed steps leave it empty.
 */
public class ResultHolder<T> {
    private final T value;

    ResultHolder(T value) {
        this.value = value;
    }

    /**
     * A mapper that returns null also gives an empty holder, so every later step is skipped.
     */
    public <R> ResultHolder<R> map(Mapper<? super T, ? extends R> mapper) {
        if (value == null) {
            return new ResultHolder<>(null);
        }
        try {
            return new ResultHolder<>(mapper.map(value));
        } catch (Exception e) {
            AbxLog.e(e, true);
            return new ResultHolder<>(null);
        }
    }

    public void subscribe(Consumer<? super T> consumer) {
        if (value != null) {
            consumer.accept(value);
        }
    }

    public T orElse(Supplier<? extends T> other) {
        return value != null ? value : other.get();
    }
}
