/*
 * Turns a feed item's JSON object into a FeedContent by reading its contentType string, then
 * parsing the nested content object with GsonProvider.feedGson as the matching concrete class. The
 * raw contentType string is kept on the result alongside the parsed content.
 */
package com.navercorp.nng.android.sdk.api.entity.community

import app.json.GsonProvider
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class FeedContentDeserializer: JsonDeserializer<FeedContent<*>> {

    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): FeedContent<*>? {
        val obj = json!!.asJsonObject
        // A missing or non-string contentType fails here. The string must also match a ContentType
        // constant name exactly, or valueOf throws before any content is parsed.
        val contentType = obj["contentType"].asString

        // The "contentType" field decides which class the "content" object is read as
         val content =  when(ContentType.valueOf(contentType)) {
            ContentType.TEXT ->  GsonProvider.feedGson.fromJson(obj["content"], TextContent::class.java)
            ContentType.IMAGE -> GsonProvider.feedGson.fromJson(obj["content"], PhotoContent::class.java)
            ContentType.VIDEO -> GsonProvider.feedGson.fromJson(obj["content"], VideoContent::class.java)
            ContentType.SNIPET -> GsonProvider.feedGson.fromJson(obj["content"], SnipetContent::class.java)
            else -> null
        }

        return FeedContent(content = content, contentType = contentType)
    }
}
