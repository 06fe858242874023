package io.selvedex.sdk.a;

import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;

/**
 * Posts the result of the in-app message fetch at a session start.
 */
public class InAppMessageAutoFetchObservable extends PostingObservable<Result<Empty>> {
    public static final class Holder {
        public static final InAppMessageAutoFetchObservable instance = new InAppMessageAutoFetchObservable();
    }
}
