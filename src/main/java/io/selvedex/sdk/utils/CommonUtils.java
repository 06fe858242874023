/*
 * Helpers that reshape property JSON for events: one tags every value with a type prefix, one cuts
 * keys and string values to the limits in PropertyLimits.Holder.instance, and one copies an object
 * into an ordered map. The first two return an empty object for null input. When a put fails, they
 * log it through AbxLog and leave that key out.
 */
package io.selvedex.sdk.utils;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.d.PropertyLimits;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * JSON helpers for event and user properties.
 */
public final class CommonUtils {
    public enum FixType {
        PREFIX
    }

    private CommonUtils() {
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Turns each value into a string prefixed with its type ("string:", "long:", "double:",
     * "boolean:"); objects and arrays become "string:" plus their JSON text; JSON nulls are skipped.
     */
    public static JSONObject parseValueWithDataType(JSONObject json, FixType fixType) {
        JSONObject typed = new JSONObject();
        if (json == null) {
            return typed;
        }
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.opt(key);
            if (value == null || value == JSONObject.NULL) {
                continue;
            }
            String type;
            // Integers share the "long:" tag with longs, and floats share "double:" with doubles.
            // For example 3 becomes "long:3", 2.5 "double:2.5" and true "boolean:true". Any other
            // value type falls to "string:".
            if (value instanceof Integer || value instanceof Long) {
                type = "long:";
            } else if (value instanceof Float || value instanceof Double) {
                type = "double:";
            } else if (value instanceof Boolean) {
                type = "boolean:";
            } else {
                type = "string:";
            }
            try {
                typed.put(key, type + value);
            } catch (JSONException e) {
                AbxLog.e(e, true);
            }
        }
        return typed;
    }

    /**
     * Cuts keys to maxKeyLength and string values to maxValueLength.
     */
    public static JSONObject truncate(JSONObject json) {
        JSONObject cut = new JSONObject();
        if (json == null) {
            return cut;
        }
        PropertyLimits limits = PropertyLimits.Holder.instance;
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.opt(key);
            // Only strings are cut; numbers, booleans, nested objects and arrays pass unchanged.
            if (value instanceof String && ((String) value).length() > limits.maxValueLength) {
                value = ((String) value).substring(0, limits.maxValueLength);
            }
            try {
                // Two long keys that agree on their first maxKeyLength characters end on one key,
                // and the one iterated later replaces the earlier. With a limit of 5, for example,
                // "category" becomes "categ".
                cut.put(key.length() > limits.maxKeyLength ? key.substring(0, limits.maxKeyLength) : key, value);
            } catch (JSONException e) {
                AbxLog.e(e, true);
            }
        }
        return cut;
    }

    public static Map<String, Object> getMapFromJSONObject(JSONObject json) {
        if (json == null) {
            // Unlike the two methods above, a null input gives null rather than an empty result.
            return null;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Values are put as stored, so JSON nulls stay JSONObject.NULL and nested objects stay
            // JSONObject. LinkedHashMap keeps the order that keys() gave.
            map.put(key, json.opt(key));
        }
        return map;
    }
}
