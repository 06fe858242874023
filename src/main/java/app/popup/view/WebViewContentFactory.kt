/*
 * Builds a new WebViewFragment tied to the popup activity on each call, to serve as a stack page's
 * content.
 */
package app.popup.view

import android.widget.FrameLayout
import com.navercorp.nng.android.sdk.ui.WebViewFragment

class WebViewContentFactory(private val activity: PopupActivity) : (FrameLayout) -> BaseStackView {
    override fun invoke(view: FrameLayout): BaseStackView {
        return WebViewFragment(activity)
    }
}
