/*
 * Carries a compact feed item summary that Gson fills from JSON and that moves between Android
 * components as a Parcelable. writeToParcel and CREATOR.createFromParcel must list the fields in
 * the same order and with the same types, because Parcel data carries no field names. Equality,
 * hashing and toString cover all nine fields, including the private ones.
 */
package com.navercorp.nng.android.sdk.api.entity.community

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Gson fills feedId from either a feedId or a tempFeedId key. If both are present, the one
 * appearing last in the object wins.
 */
class SimpleFeedContent(
    @SerializedName(value = "feedId", alternate = ["tempFeedId"])
    val feedId: Int,
    private val originalLoungeId: String?,
    private val loungeId: String?,
    val title: String?,
    val buff: Int,
    val commentCount: Int,
    private val readCount: Int,
    val createdDate: String?,
    val representContent: FeedRepresentContent?
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(feedId)
        parcel.writeString(originalLoungeId)
        parcel.writeString(loungeId)
        parcel.writeString(title)
        parcel.writeInt(buff)
        parcel.writeInt(commentCount)
        parcel.writeInt(readCount)
        parcel.writeString(createdDate)
        // representContent may be null, in which case writeParcelable records a null marker. The
        // read side rebuilds it with FeedRepresentContent's class loader.
        parcel.writeParcelable(representContent, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SimpleFeedContent) return false

        if (feedId != other.feedId) return false
        if (originalLoungeId != other.originalLoungeId) return false
        if (loungeId != other.loungeId) return false
        if (title != other.title) return false
        if (buff != other.buff) return false
        if (commentCount != other.commentCount) return false
        if (readCount != other.readCount) return false
        if (createdDate != other.createdDate) return false
        if (representContent != other.representContent) return false

        return true
    }

    override fun hashCode(): Int {
        // Uses a 31-multiplier fold over the same fields that equals compares, with null fields
        // contributing 0. For example, feedId 5 followed by a null originalLoungeId gives 31*5+0 =
        // 155 before the next field.
        var result = feedId.hashCode()
        result = 31 * result + (originalLoungeId?.hashCode() ?: 0)
        result = 31 * result + (loungeId?.hashCode() ?: 0)
        result = 31 * result + (title?.hashCode() ?: 0)
        result = 31 * result + buff.hashCode()
        result = 31 * result + commentCount.hashCode()
        result = 31 * result + readCount.hashCode()
        result = 31 * result + (createdDate?.hashCode() ?: 0)
        result = 31 * result + (representContent?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "SimpleFeedContent(feedId=$feedId, originalLoungeId=$originalLoungeId, loungeId=$loungeId, " +
            "title=$title, buff=$buff, commentCount=$commentCount, readCount=$readCount, " +
            "createdDate=$createdDate, representContent=$representContent)"
    }

    companion object CREATOR : Parcelable.Creator<SimpleFeedContent> {
        override fun createFromParcel(parcel: Parcel): SimpleFeedContent {
            return SimpleFeedContent(
                parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readString(),
                parcel.readParcelable(FeedRepresentContent::class.java.classLoader)
            )
        }

        override fun newArray(size: Int): Array<SimpleFeedContent?> {
            return arrayOfNulls(size)
        }
    }
}
