/*
 * A logged event held as plain values and turned into JSON for sending or storing. Category, name
 * and properties are fixed at construction, while timestamp and sequence stay writable so they can
 * be stamped later.
 */
package io.selvedex.sdk.q;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * One logged event. A timestamp and sequence of 0 mean "stamped by ControllerHolder.logEvent".
 */
public class ActionEvent {
    public final String category;
    public final String name;
    public final Map<String, Object> properties;
    public long timestamp;
    public long sequence;

    public ActionEvent(String category, String name, Map<String, Object> properties, long timestamp, long sequence) {
        this.category = category;
        this.name = name;
        this.properties = properties;
        this.timestamp = timestamp;
        this.sequence = sequence;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("category", category);
        json.put("name", name);
        // A null map still writes the key, as JSON null, rather than leaving it out.
        json.put("properties", properties == null ? JSONObject.NULL : new JSONObject(properties));
        json.put("timestamp", timestamp);
        // The sequence goes out under the short key "seq", not under its field name.
        json.put("seq", sequence);
        return json;
    }
}
