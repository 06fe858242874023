/*
 * Stores the properties as {"updated_at": millis, "properties": {...}}. getCurrentModel parses
 * that string into a fresh map; save reads it, merges the new values and writes the whole object
 * back; clear writes null. All methods are synchronized, so a read-merge-write in save cannot
 * interleave with another call on the same instance.
 */
package io.selvedex.sdk.component;

import io.selvedex.sdk.domain.model.UserPropertyModel;
import io.selvedex.sdk.f.PreferenceKeys;
import io.selvedex.sdk.f.PreferenceUpdate;
import io.selvedex.sdk.k.DataRegistry;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The saved user properties: one JSON object under STRING_USER_PROPERTIES with its update time.
 * The manager is its own repository.
 */
public class UserPropertyManager {
    private final DataRegistry dataRegistry;

    public UserPropertyManager(DataRegistry dataRegistry) {
        this.dataRegistry = dataRegistry;
    }

    public UserPropertyManager getRepository() {
        return this;
    }

    public synchronized UserPropertyModel getCurrentModel() {
        // A new map on each call, so save can change it without touching any model handed out
        // earlier.
        Map<String, Object> properties = new LinkedHashMap<>();
        String stored = dataRegistry.get(PreferenceKeys.STRING_USER_PROPERTIES, (String) null);
        if (stored == null) {
            // Nothing stored gives a model with a null update time and no properties.
            return new UserPropertyModel(null, properties);
        }
        try {
            JSONObject json = new JSONObject(stored);
            JSONObject values = json.getJSONObject("properties");
            Iterator<String> keys = values.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                properties.put(key, values.get(key));
            }
            // The properties are copied before getLong runs, so a stored object without updated_at
            // gives a model with a null time but its values kept, e.g. {"properties":{"a":1}}
            // gives (null, {a=1}).
            return new UserPropertyModel(json.getLong("updated_at"), properties);
        } catch (JSONException e) {
            AbxLog.e("Stored user properties are unreadable", e, true);
            return new UserPropertyModel(null, properties);
        }
    }

    /**
     * Merges the values into the stored properties.
     */
    public synchronized void save(Map<String, Object> values) throws JSONException {
        Map<String, Object> properties = getCurrentModel().properties;
        // Later values win on shared keys: stored {plan=free} saved with {plan=pro} keeps plan=pro
        // and every other stored key.
        properties.putAll(values);
        JSONObject json = new JSONObject();
        json.put("updated_at", System.currentTimeMillis());
        json.put("properties", new JSONObject(properties));
        dataRegistry.update(new PreferenceUpdate(PreferenceKeys.STRING_USER_PROPERTIES, json.toString(), 5,
                "UserPropertyManager", true));
    }

    public synchronized void clear() {
        dataRegistry.update(new PreferenceUpdate(PreferenceKeys.STRING_USER_PROPERTIES, null, 5, "UserPropertyManager", true));
    }
}
