package app.lounge.ui

import android.app.Activity

class OpenUrlCallback(private val activity : Activity) : (String) -> Unit {
    /**
     * Always passes openInApp false, unlike OpenUrlAction.
     */
    override fun invoke(p1: String) {
        LoungeDialogs.showLoungeDialog(activity, p1, false)
    }
}
