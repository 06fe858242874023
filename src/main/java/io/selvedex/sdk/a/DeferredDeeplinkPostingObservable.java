package io.selvedex.sdk.a;

/**
 * Posts the deferred deeplink fetched at first open.
 */
public class DeferredDeeplinkPostingObservable extends PostingObservable<String> {
    public static final class Holder {
        public static final DeferredDeeplinkPostingObservable instance = new DeferredDeeplinkPostingObservable();
    }
}
