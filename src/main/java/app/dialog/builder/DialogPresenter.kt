/*
 * Receives dismissal notices, and PresentedDialog calls it before closing.
 */
package app.dialog.builder

import android.content.DialogInterface

interface DialogPresenter {
    fun onDismissRequested(dialogInterface: DialogInterface?)
}
