package nng.sdk.core.api.base.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateFormatUtil {

    /**
     * Formats date with pattern in the device locale; utc formats it in UTC instead of the
     * device's time zone.
     */
    @JvmStatic
    fun format(date: Date, pattern: String, utc: Boolean): String {
        val format = SimpleDateFormat(pattern, Locale.getDefault())
        if (utc) {
            format.timeZone = TimeZone.getTimeZone("UTC")
        }
        return format.format(date)
    }
}
