/*
 * Reports the screen size in pixels through one shared instance, reading the system display
 * metrics again on each call.
 */
package app.sdk.lib.internal.core.util

import android.content.res.Resources
import android.graphics.Point

/**
 * The size of the device screen in pixels.
 */
class CurrentScreen private constructor() {

    fun currentSize(): Point {
        val metrics = Resources.getSystem().displayMetrics
        return Point(metrics.widthPixels, metrics.heightPixels)
    }

    companion object {
        private val instance = CurrentScreen()

        @JvmStatic
        fun getInstance(): CurrentScreen = instance
    }
}
