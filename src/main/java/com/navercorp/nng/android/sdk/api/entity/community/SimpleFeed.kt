package com.navercorp.nng.android.sdk.api.entity.community

/**
 * One row of a feed list. A blocked feed comes without user and content.
 */
class SimpleFeed(
    val user: SimpleUser? = null,
    val content: SimpleFeedContent? = null,
    val isBlocked: Boolean = false
)
