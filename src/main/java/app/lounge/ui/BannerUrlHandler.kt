/*
 * Turns a banner response into at most one URL and passes it to handler, and passes nothing if no
 * banner qualifies.
 */
package app.lounge.ui

import com.navercorp.nng.android.sdk.api.entity.banner.BannerResponse
import nng.api.ResultListener
import nng.api.facade.BoardApi

class BannerUrlHandler(private val handler : (String) -> Unit) : ResultListener<BannerResponse>() {

    override fun onResponse(result: BannerResponse) {

        var url: String? = null
        if (!result.bannerGroups.isEmpty()) {

            // Every ordinal-1 group with items overwrites url, so with two such groups the second
            // group's first item wins.
            for (group in result.bannerGroups) {
                // ordinal 1 타입의 배너만 URL을 만든다.
                when (group.bannerType.ordinal) {
                    1 -> if (!group.bannerItems.isEmpty()) {
                        val activity = LoungeDialogs.currentActivity!!
                        val feedId = group.bannerItems[0].feedId
                        url = BoardApi().getWebView(activity, feedId).url
                    }
                    else -> {}
                }
            }
        }

        url?.let { handler(it) }
    }
}
