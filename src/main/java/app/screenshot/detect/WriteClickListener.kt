/*
 * Logs the write click, then hands the dialog and its model to the presenter's onWriteClick.
 */
package app.screenshot.detect

import android.view.View
import app.tracking.Analytics
import app.tracking.ClickEvent

class WriteClickListener(val dialog: ScreenshotDetectDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        Analytics.sendClickEvent(ClickEvent.SCREENSHOT_WRITE)

        dialog.presenter.apply {
            onWriteClick(dialog, dialog.viewModel)
        }
    }
}
