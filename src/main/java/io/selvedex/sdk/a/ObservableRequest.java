package io.selvedex.sdk.a;

import io.selvedex.sdk.component.AbxLog;

import java.util.concurrent.Callable;

/**
 * Starts a ResultHolder chain from a call; a failing call gives an empty holder.
 */
public final class ObservableRequest {
    private ObservableRequest() {
    }

    public static <T> ResultHolder<T> of(Callable<T> callable) {
        try {
            return new ResultHolder<>(callable.call());
        } catch (Exception e) {
            AbxLog.e(e, true);
            return new ResultHolder<>(null);
        }
    }
}
