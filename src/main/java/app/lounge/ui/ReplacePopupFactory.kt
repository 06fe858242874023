/*
 * Logged-in branch of PopupToggleAction: ignores the dialog and returns a new BannerFragment on
 * each call.
 */
package app.lounge.ui

import android.app.Activity
import android.app.Dialog
import app.popup.BannerFragment

class ReplacePopupFactory(
    private val activity : Activity
): (Dialog) -> BannerFragment {
    override fun invoke(dialog: Dialog): BannerFragment {
        return BannerFragment(activity)
    }
}
