/*
 * Builds two shared, lenient Gson instances that both use MapDeserializer for the Map<String, Any>
 * type. They differ in one extra deserializer: feedGson adds FeedContent and is the instance
 * ConverterFactory uses, while bannerGson adds BannerResponse.
 */
package app.json

import app.sdk.lounge.android.core.api.json.MapDeserializer
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.navercorp.nng.android.sdk.api.entity.banner.BannerResponse
import com.navercorp.nng.android.sdk.api.entity.community.FeedContent
import com.navercorp.nng.android.sdk.api.entity.community.FeedContentDeserializer

object GsonProvider {
    val feedGson: Gson =
        GsonBuilder().setLenient()
                .registerTypeAdapter(object : TypeToken<Map<String, Any>>() {}.type, MapDeserializer())
                .registerTypeAdapter(FeedContent::class.java, FeedContentDeserializer())
                .create()

    val bannerGson: Gson =
        GsonBuilder().setLenient()
                .registerTypeAdapter(BannerResponse::class.java, BannerResponse.BannerResponseCafeDeserializer())
                .registerTypeAdapter(object : TypeToken<Map<String, Any>>() {}.type, MapDeserializer())
                .create()
}
