package io.selvedex.sdk.a;

/**
 * Posts changes of the OS notification setting.
 */
public class OsPushEnableObservable extends PostingObservable<Boolean> {
    public static final class Holder {
        public static final OsPushEnableObservable instance = new OsPushEnableObservable();
    }
}
