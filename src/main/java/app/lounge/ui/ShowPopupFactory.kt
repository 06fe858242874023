/*
 * Logged-out branch of PopupToggleAction: ignores the dialog and returns a new BannerFragment on
 * each call.
 */
package app.lounge.ui

import android.app.Activity
import android.app.Dialog
import app.popup.BannerFragment

class ShowPopupFactory (
    private val activity : Activity
): (Dialog) -> BannerFragment {
    override fun invoke(dialog: Dialog): BannerFragment {
        return BannerFragment(activity)
    }
}
