package io.selvedex.sdk.a;

/**
 * Posts deeplinks opened from an intent, without the selvedex parameters.
 */
public class DeeplinkPostingObservable extends PostingObservable<String> {
    public static final class Holder {
        public static final DeeplinkPostingObservable instance = new DeeplinkPostingObservable();
    }
}
