package com.navercorp.nng.android.sdk.api.entity.banner

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

/**
 * Banner groups of a lounge. The downtime call answers with the same shape: a DOWNTIME group whose
 * items carry the notice.
 */
class BannerResponse(
    val bannerGroups: List<BannerGroup> = emptyList()
) {

    /**
     * Reads the groups one by one and drops those whose type this SDK does not know.
     */
    class BannerResponseCafeDeserializer : JsonDeserializer<BannerResponse> {
        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): BannerResponse {
            val groups = json.asJsonObject.getAsJsonArray("bannerGroups")
                ?.mapNotNull { gson.fromJson(it, BannerGroup::class.java) }
                ?.filter { (it.bannerType as BannerType?) != null }
            return BannerResponse(groups ?: emptyList())
        }

        companion object {
            private val gson = Gson()
        }
    }
}

class BannerGroup(
    val bannerType: BannerType = BannerType.NOTICE,
    val bannerItems: List<BannerItem> = emptyList()
)

class BannerItem(
    val feedId: Long = 0,
    val imageUrl: String? = null,
    val title: String? = null,
    val message: String? = null,
    val startDate: String? = null,
    val endDate: String? = null
)

/**
 * The order matters: a FEED group (ordinal 1) links to its first item's feed.
 */
enum class BannerType {
    NOTICE,
    FEED,
    DOWNTIME
}
