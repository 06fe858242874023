/*
 * Callbacks for a host attaching an activity and content view, or clearing.
 */
package app.popup.view

import android.app.Activity
import android.view.View

interface ViewHostListener {
    fun onHostCleared()
    fun onHostAttached(hostActivity: Activity, contentView: View?)
}
