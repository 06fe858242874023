package com.navercorp.nng.android.sdk.api.entity.community

/**
 * Kinds of feed content. The order matters: a feed's represent content of ordinal 1 (VIDEO) shows
 * the video badge.
 */
enum class ContentType {
    IMAGE,
    VIDEO,
    TEXT,
    SNIPET
}
