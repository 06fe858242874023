package io.selvedex.sdk.d;

/**
 * Limits on user properties and event values.
 */
public class PropertyLimits {
    public static final class Holder {
        public static final PropertyLimits instance = new PropertyLimits();
    }

    public int maxPropertyKeys = 100;
    public int maxKeyLength = 128;
    public int maxValueLength = 1024;
}
