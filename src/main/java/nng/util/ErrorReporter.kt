package nng.util

import android.os.Handler
import android.os.Looper
import app.config.client.log.Logger
import app.dialog.DialogUtils
import app.lounge.ui.LoungeDialogs

/**
 * Shows an error message to the user in a dialog on the current activity. With no activity the
 * message is only logged.
 */
object ErrorReporter {

    private val logger = Logger.create("ErrorReporter")

    fun report(message: String) {
        val activity = LoungeDialogs.currentActivity
        if (activity == null || activity.isFinishing) {
            logger.warn("no activity to report: %s", message)
            return
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            DialogUtils.showMessage(activity, message)
        } else {
            Handler(Looper.getMainLooper()).post { DialogUtils.showMessage(activity, message) }
        }
    }
}
