package com.navercorp.nng.android.sdk.api.entity.community

import android.os.Parcel
import android.os.Parcelable

/**
 * What a feed row shows: its first image (or video still), the content type and how many
 * attachments of it the feed has.
 */
data class FeedRepresentContent(
    val type: ContentType = ContentType.IMAGE,
    val imageUrl: String? = null,
    val count: Int = 0
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type.name)
        parcel.writeString(imageUrl)
        parcel.writeInt(count)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<FeedRepresentContent> {
        override fun createFromParcel(parcel: Parcel): FeedRepresentContent =
            FeedRepresentContent(ContentType.valueOf(parcel.readString()!!), parcel.readString(), parcel.readInt())

        override fun newArray(size: Int): Array<FeedRepresentContent?> = arrayOfNulls(size)
    }
}
