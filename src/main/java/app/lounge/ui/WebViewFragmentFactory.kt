/*
 * Ignores the given dialog and returns a new WebViewFragment for the activity on every call.
 */
package app.lounge.ui

import android.app.Activity
import android.app.Dialog
import com.navercorp.nng.android.sdk.ui.WebViewFragment

class WebViewFragmentFactory(
    val activity: Activity
) : (Dialog) -> WebViewFragment {
    override fun invoke(dialog: Dialog): WebViewFragment {
        return WebViewFragment(activity)
    }
}
