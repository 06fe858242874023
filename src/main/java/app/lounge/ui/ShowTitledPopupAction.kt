/*
 * Main-thread step of ActivityRestrictCheck that commits a dialog with the request code, building
 * its content through PopupBuilderFactory from the title, body and image.
 */
package app.lounge.ui

import android.app.Activity
import android.net.Uri
import app.lounge.ui.LoungeDialogs.FragmentDialogHost

class ShowTitledPopupAction(
    private val activity : Activity,
    private val requestCode : Int,
    private val title : String,
    private val body : String?,
    private val imageUri : Uri?
) : () -> Unit {
    override fun invoke() {
        FragmentDialogHost.commitDialog(activity, requestCode, PopupBuilderFactory(activity, title, body, imageUri))
    }
}
