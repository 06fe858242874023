/*
 * Gson TypeToken that captures Map<String, ?> so generic maps deserialize with their types.
 */
package app.jackpot.model;

import java.util.Map;

public final class MapTypeToken extends com.google.gson.reflect.TypeToken<Map<String, ? extends Object>> {
}
