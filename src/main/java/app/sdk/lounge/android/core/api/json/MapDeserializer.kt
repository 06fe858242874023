package app.sdk.lounge.android.core.api.json

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

/**
 * Reads a JSON object into a Map with natural values: whole numbers as Int (Long when too big),
 * other numbers as Double, strings, booleans, nested maps and lists. JSON nulls are left out.
 */
class MapDeserializer : JsonDeserializer<Map<String, Any>> {

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Map<String, Any> {
        @Suppress("UNCHECKED_CAST")
        return toValue(json) as Map<String, Any>
    }

    private fun toValue(element: JsonElement): Any? = when {
        element.isJsonNull -> null
        element.isJsonObject -> LinkedHashMap<String, Any>().also { map ->
            for ((key, value) in element.asJsonObject.entrySet()) {
                toValue(value)?.let { map[key] = it }
            }
        }
        element.isJsonArray -> element.asJsonArray.map { toValue(it) }
        element.asJsonPrimitive.isBoolean -> element.asBoolean
        element.asJsonPrimitive.isNumber -> toNumber(element.asString)
        else -> element.asString
    }

    private fun toNumber(text: String): Number =
        text.toIntOrNull() ?: text.toLongOrNull() ?: text.toDouble()
}
