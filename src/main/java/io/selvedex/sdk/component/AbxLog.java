package io.selvedex.sdk.component;

import android.util.Log;

/**
 * Log lines of the analytics part, under the tag "Selvedex". The boolean asks to log even when debug
 * logging is off; every caller passes true.
 */
public final class AbxLog {
    private static final String TAG = "Selvedex";
    public static volatile boolean debug = false;

    private AbxLog() {
    }

    public static void d(String message, boolean force) {
        if (force || debug) {
            Log.d(TAG, message);
        }
    }

    public static void v(String message, boolean force) {
        if (force || debug) {
            Log.v(TAG, message);
        }
    }

    public static void w(String message, boolean force) {
        if (force || debug) {
            Log.w(TAG, message);
        }
    }

    public static void e(String message, boolean force) {
        if (force || debug) {
            Log.e(TAG, message);
        }
    }

    public static void e(Throwable throwable, boolean force) {
        if (force || debug) {
            Log.e(TAG, String.valueOf(throwable), throwable);
        }
    }

    public static void e(String message, Throwable throwable, boolean force) {
        if (force || debug) {
            Log.e(TAG, message, throwable);
        }
    }
}
