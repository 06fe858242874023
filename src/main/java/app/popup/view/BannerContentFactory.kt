/*
 * Builds a new BannerFragment tied to the popup activity on each call.
 */
package app.popup.view

import android.widget.FrameLayout
import app.popup.BannerFragment

class BannerContentFactory(private val activity: PopupActivity) : (FrameLayout) -> BaseStackView {
    override fun invoke(view: FrameLayout): BaseStackView {
        return BannerFragment(activity)
    }
}
