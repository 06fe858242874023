/*
 * Shared observable, reached through Holder.instance, that hands each posted property map to every
 * registered observer.
 */
package io.selvedex.sdk.a;

import java.util.HashMap;

/**
 * Posts in-app message button clicks.
 */
public class InAppMessageClickPostingObservable extends PostingObservable<HashMap<String, Object>> {
    public static final class Holder {
        public static final InAppMessageClickPostingObservable instance = new InAppMessageClickPostingObservable();
    }
}
