/*
 * Shows a BannerFragment dialog with no request code, choosing the path by login state.
 */
package app.lounge.ui

import android.app.Activity
import app.lounge.ui.LoungeDialogs.FragmentDialogHost

class PopupToggleAction (
    private val loggedIn : Boolean,
    private val activity : Activity
) : () -> Unit {

    override fun invoke() {

        // When logged in, this uses showDialog with ReplacePopupFactory; otherwise it uses
        // commitDialog with ShowPopupFactory.
        if (loggedIn) {
            FragmentDialogHost.showDialog(activity, null, ReplacePopupFactory(activity))
        }
        else {
            FragmentDialogHost.commitDialog(activity, null, ShowPopupFactory(activity))
        }
    }

}
