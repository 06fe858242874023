/*
 * Opens each URL it receives in a lounge dialog, always passing false where OpenUrlAction passes
 * its openInApp flag.
 */
package app.lounge.ui

import android.app.Activity

class OpenUrlCallback(private val activity : Activity) : (String) -> Unit {
    override fun invoke(url: String) {
        LoungeDialogs.showLoungeDialog(activity, url, false)
    }
}
