package com.navercorp.nng.android.sdk.api.entity.community

/**
 * A new feed: its board, title, text and the URLs of the photos uploaded for it.
 */
class FeedSimpleWriteParam(
    val boardId: Int = 0,
    val title: String = "",
    val contents: String = "",
    val imageUrls: List<String> = emptyList()
)
