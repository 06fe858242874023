package io.selvedex.sdk.component;

/**
 * Receives the values an observable posts.
 */
public interface IObserver<T> {
    void update(T value);
}
