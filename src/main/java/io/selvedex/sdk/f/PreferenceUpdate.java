package io.selvedex.sdk.f;

/**
 * One write to the DataRegistry. A null value removes the key; commitNow writes synchronously.
 */
public class PreferenceUpdate {
    public final String key;
    public final Object value;
    public final int tag;
    public final String source;
    public final boolean commitNow;

    public PreferenceUpdate(String key, Object value, int tag, String source, boolean commitNow) {
        this.key = key;
        this.value = value;
        this.tag = tag;
        this.source = source;
        this.commitNow = commitNow;
    }
}
