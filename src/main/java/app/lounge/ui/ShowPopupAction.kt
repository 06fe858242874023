/*
 * Commits a PopupView dialog through FragmentDialogHost, passing the caller's request code and a
 * PopupDialogFactory.
 */
package app.lounge.ui

import android.app.Activity
import app.lounge.ui.LoungeDialogs.FragmentDialogHost

class ShowPopupAction(
    private val activity : Activity,
    private val requestCode : Int
) : () -> Unit {
    override fun invoke() {
        FragmentDialogHost.commitDialog(activity, requestCode, PopupDialogFactory(activity))
    }
}
