/*
 * Supplies the Android context the controller's parts are built on; ComponentException reports a
 * part that could not be built, with an optional cause.
 */
package io.selvedex.sdk.component;

import android.content.Context;

/**
 * Builds the parts the controller runs on.
 */
public interface ComponentFactory {
    Context getContext();

    class ComponentException extends Exception {
        public ComponentException(String message) {
            super(message);
        }

        public ComponentException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
