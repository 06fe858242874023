/*
 * Typed reads and one write entry point over a private SharedPreferences file. Each write arrives
 * as a PreferenceUpdate whose value type picks the editor call; commitNow chooses a synchronous
 * commit or an asynchronous apply.
 */
package io.selvedex.sdk.k;

import android.content.Context;
import android.content.SharedPreferences;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.f.PreferenceUpdate;

/**
 * Key-value settings of the analytics part, on the SharedPreferences file "selvedex_registry".
 * Doubles are kept as their raw long bits.
 */
public class DataRegistry {
    private final SharedPreferences preferences;

    public DataRegistry(Context context) {
        preferences = context.getSharedPreferences("selvedex_registry", Context.MODE_PRIVATE);
    }

    public String get(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public long get(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public int get(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public boolean get(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public double get(String key, double defaultValue) {
        // The contains check is needed because doubles are stored as long bits: without it, a
        // missing key would decode 0L into 0.0 instead of returning defaultValue.
        if (!preferences.contains(key)) {
            return defaultValue;
        }
        return Double.longBitsToDouble(preferences.getLong(key, 0L));
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }

    public void update(PreferenceUpdate update) {
        SharedPreferences.Editor editor = preferences.edit();
        Object value = update.value;
        // A null value removes the key instead of storing anything.
        if (value == null) {
            editor.remove(update.key);
        } else if (value instanceof String) {
            editor.putString(update.key, (String) value);
        } else if (value instanceof Long) {
            editor.putLong(update.key, (Long) value);
        } else if (value instanceof Integer) {
            editor.putInt(update.key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(update.key, (Boolean) value);
        } else if (value instanceof Double) {
            // Raw bits round-trip every double exactly; reading such a key with the long getter
            // returns the bits, not the number.
            editor.putLong(update.key, Double.doubleToRawLongBits((Double) value));
        } else {
            // Returns before commit or apply, so an unsupported type writes nothing.
            AbxLog.w("Unsupported preference type " + value.getClass() + " from " + update.source, true);
            return;
        }
        if (update.commitNow) {
            editor.commit();
        } else {
            editor.apply();
        }
    }
}
