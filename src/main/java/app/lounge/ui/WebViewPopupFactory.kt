/*
 * Works like WebViewFragmentFactory but keeps the activity private, and each call returns a new
 * WebViewFragment.
 */
package app.lounge.ui

import android.app.Activity
import android.app.Dialog
import com.navercorp.nng.android.sdk.ui.WebViewFragment

class WebViewPopupFactory(
    private val activity: Activity
) : (Dialog) -> WebViewFragment {

    override fun invoke(dialog: Dialog): WebViewFragment {
        return WebViewFragment(activity)
    }
}
