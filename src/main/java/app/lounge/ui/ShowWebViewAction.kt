/*
 * Adds the web view page to the current lounge dialog's back-press stack, with the callback
 * wrapped as its ready listener.
 */
package app.lounge.ui

import com.navercorp.nng.android.sdk.ui.WebViewFragment

class ShowWebViewAction(
    private val view : WebViewFragment,
    private val callback : () -> Unit
) : () -> Unit {
    override fun invoke() {
        val readyListener = CallbackAdapter(callback)
        val dialog = LoungeDialogs.currentDialog
        if (dialog != null) {
            dialog.backPressedDispatcher.push(PageAddAction(view, readyListener, dialog))
            // Shows the dialog only when it is hidden and still has a window.
            if (!dialog.isShowing && dialog.window != null) {
                dialog.show()
            }
        }
    }
}
