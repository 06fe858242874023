/*
 * Holds a restriction flag and an optional release timestamp string. It can render that timestamp
 * as a date label and round-trips through an Android Parcel, and equality and hashing cover both
 * fields.
 */
package com.navercorp.nng.android.sdk.api.entity.community

import nng.sdk.core.api.base.util.DateFormatUtil
import android.os.Parcel
import android.os.Parcelable
import java.text.SimpleDateFormat
import java.util.Locale

class RestrictStatus(private val restrict: Boolean, private val releaseDate: String?) :
    Parcelable {

    /**
     * Parses releaseDate as a zone-less timestamp in the form yyyy-MM-ddTHH:mm:ss, reformats it to
     * yyyy-MM-dd through DateFormatUtil and appends a fixed suffix. A null releaseDate returns
     * null, and a string in any other shape makes parse throw ParseException.
     */
    fun formatReleaseDate(): String? {
        return releaseDate?.let {
            val sourceFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
            val date = sourceFormat.parse(it)
            DateFormatUtil.format(date, "yyyy-MM-dd", false).plus(" 해제 예정")
        }
    }

    fun isRestrict(): Boolean {
        return restrict
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The flag is stored as one byte, 1 or 0. createFromParcel reads the fields in this same
        // order and treats any nonzero byte as true.
        parcel.writeByte(if (restrict) 1 else 0)
        parcel.writeString(releaseDate)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RestrictStatus> {
        override fun createFromParcel(parcel: Parcel): RestrictStatus {
            return RestrictStatus(
                parcel.readByte() != 0.toByte(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<RestrictStatus?> {
            return arrayOfNulls(size)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RestrictStatus) return false

        if (restrict != other.restrict) return false
        if (releaseDate != other.releaseDate) return false

        return true
    }

    override fun hashCode(): Int {
        var result = if (restrict) 1 else 0
        result = 31 * result + (releaseDate?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "RestrictStatus(restrict=$restrict, releaseDate=$releaseDate)"
    }
}
