package io.selvedex.sdk.d;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Process-wide lifecycle flags.
 */
public class LifecycleState {
    public static final class Flags {
        public static final Flags instance = new Flags();
        /** true between onResume and onPause */
        public final AtomicBoolean inForeground = new AtomicBoolean(false);
        /** open_push events are logged only while this is true */
        public final AtomicBoolean pushTracking = new AtomicBoolean(true);
    }
}
