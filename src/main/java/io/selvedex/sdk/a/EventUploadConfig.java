/*
 * Holds the shared upload thresholds and a repeating timer that asks the controller to flush all
 * stored events. scheduleUpload starts the timer, and cancelScheduledUpload stops it. Both are
 * synchronized on the instance.
 */
package io.selvedex.sdk.a;

import io.selvedex.sdk.configuration.ControllerHolder;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * When stored events upload by themselves: once countInterval events are waiting, and every
 * timeInterval seconds while the upload timer runs.
 */
public class EventUploadConfig {
    public static final class Holder {
        public static final EventUploadConfig instance = new EventUploadConfig();
    }

    public static final int DEFAULT_COUNT_INTERVAL = 30;
    public static final int DEFAULT_TIME_INTERVAL = 60;

    public int countInterval = DEFAULT_COUNT_INTERVAL;
    public int timeInterval = DEFAULT_TIME_INTERVAL;
    private ScheduledExecutorService timer;
    private ScheduledFuture<?> scheduled;

    public synchronized void scheduleUpload() {
        // A second call while a schedule exists keeps the first one, so timeInterval changes apply
        // only after a cancel.
        if (scheduled != null) {
            return;
        }
        if (timer == null) {
            timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "selvedex-upload-timer");
                // The thread is a daemon, so the timer alone does not keep the JVM running.
                thread.setDaemon(true);
                return thread;
            });
        }
        // With a fixed delay, an interval of 60 waits 60 s after each flush ends, and zero or less
        // becomes 1 s.
        long seconds = Math.max(1, timeInterval);
        scheduled = timer.scheduleWithFixedDelay(() -> ControllerHolder.Holder.instance.execute(
                ControllerHolder.Command.FLUSH_ALL_EVENTS, (Object) null), seconds, seconds, TimeUnit.SECONDS);
    }

    public synchronized void cancelScheduledUpload() {
        if (scheduled != null) {
            // The argument false lets a flush already running finish, and clearing the field
            // allows a later reschedule on the same timer thread.
            scheduled.cancel(false);
            scheduled = null;
        }
    }
}
