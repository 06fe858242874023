package com.navercorp.nng.android.sdk.api.entity.community

/**
 * A written feed is first known by a temporary id; getTempFeedId turns it into the feed id.
 */
class FeedWriteResponse(
    val tempFeedId: Long = 0
)
