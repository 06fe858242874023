package com.navercorp.nng.android.sdk.api.entity.community

/**
 * One piece of a feed's body; contentType names the class content was read as.
 */
class FeedContent<T>(
    val content: T?,
    val contentType: String
)

class TextContent(
    val text: String? = null
)

class PhotoContent(
    val imageUrl: String? = null,
    val width: Int = 0,
    val height: Int = 0
)

class VideoContent(
    val videoUrl: String? = null,
    val thumbnailUrl: String? = null,
    val playTime: Int = 0
)

class SnipetContent(
    val url: String? = null,
    val title: String? = null,
    val description: String? = null,
    val imageUrl: String? = null
)
