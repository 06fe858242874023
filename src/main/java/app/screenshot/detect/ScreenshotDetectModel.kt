/*
 * Holds a screenshot image URL and declares the callback for the write action.
 */
package app.screenshot.detect

import android.content.DialogInterface
import app.dialog.builder.DialogPresenter

class ScreenshotDetectModel(val imageUrl: String) {

    interface ScreenshotDetectListener : DialogPresenter {
        fun onWriteClick(dialog: DialogInterface, model: ScreenshotDetectModel)
    }
}
