/*
 * Dialog-to-builder factory for ShowTitledPopupAction: each call ignores the dialog and returns a
 * fresh PopupBuilder filled with the stored title, body and image.
 */
package app.lounge.ui

import android.app.Activity
import android.app.Dialog
import android.net.Uri
import app.popup.builder.PopupBuilder

class PopupBuilderFactory(
    private val activity : Activity,
    private val title : String,
    private val body : String?,
    private val imageUri : Uri?
) : (Dialog) -> PopupBuilder {

    override fun invoke(dialog: Dialog): PopupBuilder {
        val builder = PopupBuilder(activity)
        builder.setTitle(title)
        builder.setBody(body)
        builder.setImageUri(imageUri)
        return builder
    }
}
