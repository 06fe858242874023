package app.popup.view

import android.widget.FrameLayout
import app.sdk.lib.internal.core.popup.BannerFragment

/**
 * Builds a new BannerFragment on every call; the frame passed in is not used.
 */
class BannerContentFactory(private val activity: PopupActivity) : (FrameLayout) -> Fragment {
    override fun invoke(view: FrameLayout): Fragment {
        val fragment = BannerFragment(activity)
        return fragment
    }
}
