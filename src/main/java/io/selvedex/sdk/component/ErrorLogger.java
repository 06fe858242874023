package io.selvedex.sdk.component;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Logs errors and keeps the last 20 of them in memory.
 */
public class ErrorLogger {
    private static final int KEEP = 20;
    private final ArrayDeque<String> recent = new ArrayDeque<>();

    public synchronized void logError(String message) {
        AbxLog.e(message, true);
        if (recent.size() == KEEP) {
            recent.removeFirst();
        }
        recent.addLast(message);
    }

    public synchronized List<String> recentErrors() {
        return new ArrayList<>(recent);
    }
}
