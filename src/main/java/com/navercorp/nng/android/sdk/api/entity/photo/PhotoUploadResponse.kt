/*
 * Describes an uploaded photo by its URL, width, height, file size and name.
 */
package com.navercorp.nng.android.sdk.api.entity.photo

class PhotoUploadResponse(
    val url: String? = null,
    val width: Int = 0,
    val height: Int = 0,
    val fileSize: Long = 0,
    val fileName: String? = null
)
