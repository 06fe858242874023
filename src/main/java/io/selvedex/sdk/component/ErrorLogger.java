package io.selvedex.sdk.component;

/**
 * Reports the controller's start errors to the log.
 */
public class ErrorLogger {
    public void logError(String message) {
        AbxLog.e(message, true);
    }
}
