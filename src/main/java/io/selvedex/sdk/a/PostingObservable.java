package io.selvedex.sdk.a;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds observers and posts values to each of them; a failing observer does not stop the others.
 */
public class PostingObservable<T> {
    public final List<IObserver<T>> observers = new CopyOnWriteArrayList<>();

    public void post(T value) {
        for (IObserver<T> observer : observers) {
            try {
                observer.update(value);
            } catch (Exception e) {
                AbxLog.e(e, true);
            }
        }
    }
}
