/*
 * Factory for ShowPopupAction that ignores the dialog and returns a new PopupView on each call.
 */
package app.lounge.ui

import android.app.Activity
import android.app.Dialog
import app.popup.PopupView

class PopupDialogFactory(
    private val activity : Activity
): (Dialog) -> PopupView {

    override fun invoke(dialog: Dialog): PopupView {
        return PopupView(activity)
    }
}
