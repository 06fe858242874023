/*
 * Turns a response body into the requested type after parsing it once into a Gson tree. JSON that
 * is not an object, such as an array, is deserialized directly. An object must carry a content
 * field and is usually narrowed to that field. Any failure is logged and rethrown, and the body is
 * closed in every case.
 */
package app.network.convert

import app.config.client.log.Logger
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.navercorp.nng.android.sdk.api.entity.paging.Pageable
import java.lang.reflect.Type
import okhttp3.ResponseBody
import retrofit2.Converter

class JsonResponseBodyConverter<T>(
        val gson: Gson,
        val type: Type
) : Converter<ResponseBody, T> {

    val logger = Logger.create("NNGApiResponseBodyConverter")

    private val contentKey = "content"
    private val pagingKey = "paging"

    fun <T> parseJson(gson: Gson, value: JsonElement, type: Type): T {
        try {
            val jsonObject = value.asJsonObject
            // An object without content is rejected; the bare Exception is caught below, logged
            // and rethrown.
            if (!jsonObject.has(contentKey)) {
                throw Exception()
            }
            // Pageable targets are read from the whole object, everything else from its content field
            val json = if (jsonObject.has(pagingKey) && Pageable::class.java.isAssignableFrom(TypeToken.get(type).rawType)) {
                value
            } else {
                jsonObject.get(contentKey)
            }
            return gson.fromJson(json, type)
        } catch (exception: Exception) {
            logger.logError("JSONConverter::Type:$type" + "response:$value", exception)
            throw exception
        }
    }

    override fun convert(value: ResponseBody): T {
        try {
            val element = JsonParser().parse(value.charStream())

            if (!element.isJsonObject) {
                return gson.fromJson(element, type)
            } else {
                return parseJson(gson, element, type)
            }
        } catch (exception: Exception) {
            logger.logError("JSONConverter::Type:$type" + "response:$value", exception)
            throw exception
        } finally {
            value.close()
        }
    }
}
