/*
 * Static helpers that rebuild a deeplink Uri without its tracking query parameters, and that tell
 * from a stored flag or a caller's fallback whether the SDK is switched off.
 */
package io.selvedex.sdk.r;

import android.net.Uri;

import io.selvedex.sdk.f.PreferenceKeys;
import io.selvedex.sdk.k.DataRegistry;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Deeplink and state helpers.
 */
public final class UriUtils {
    private static final String PARAMETER_PREFIX = "selvedex_";

    private UriUtils() {
    }

    /**
     * Removes the tracking parameters: those named in STRING_DEEPLINK_REMOVE_PARAMS (a JSON array)
     * or, when none are stored, every parameter starting with "selvedex_".
     */
    public static Uri removeSelvedexParameter(Uri uri, DataRegistry dataRegistry) throws JSONException {
        // When the key holds a list, only the listed names are dropped and the prefix is ignored,
        // so an empty list "[]" drops nothing. A malformed list throws JSONException out of the
        // method.
        String stored = dataRegistry.get(PreferenceKeys.STRING_DEEPLINK_REMOVE_PARAMS, (String) null);
        Set<String> named = null;
        if (stored != null) {
            named = new HashSet<>();
            JSONArray array = new JSONArray(stored);
            for (int i = 0; i < array.length(); i++) {
                named.add(array.getString(i));
            }
        }
        // The query is cleared and the kept parameters appended again, so repeated values keep
        // their order and the path and fragment stay. For example "?selvedex_ck=1&id=7&id=8" with
        // nothing stored becomes "?id=7&id=8".
        Uri.Builder builder = uri.buildUpon().clearQuery();
        for (String name : uri.getQueryParameterNames()) {
            boolean remove = named != null ? named.contains(name) : name.startsWith(PARAMETER_PREFIX);
            if (!remove) {
                for (String value : uri.getQueryParameters(name)) {
                    builder.appendQueryParameter(name, value);
                }
            }
        }
        return builder.build();
    }

    public static boolean isDisabled(DataRegistry dataRegistry, BooleanSupplier fallback) {
        // The stored flag wins, and fallback is called only when the registry is null or the flag
        // is false.
        return (dataRegistry != null && dataRegistry.get(PreferenceKeys.BOOLEAN_SDK_DISABLED, false)) || fallback.getAsBoolean();
    }
}
