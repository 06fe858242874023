package app.lounge.ui

import android.app.Activity
import kotlin.jvm.internal.Ref
import nng.api.facade.BoardApi

/**
 * callRef.element is read only when invoked, so it may be set after construction but must hold a
 * BoardApi by then.
 */
class OpenUrlAction(
    private val callRef : Ref.ObjectRef<BoardApi>,
    private val activity : Activity,
    private val id : Long,
    private val openInApp : Boolean
) : () -> Unit {
    override fun invoke() {
        val webView = callRef.element.getWebView(activity, id)
        LoungeDialogs.showLoungeDialog(activity, webView.url, openInApp)
    }
}
