package app.lounge.ui

import android.app.Activity
import kotlin.jvm.internal.Ref
import nng.api.facade.BoardApi

/**
 * boardApiRef.element is read only when invoked, so it may be set after construction but must hold a
 * BoardApi by then.
 */
class OpenUrlAction(
    private val boardApiRef : Ref.ObjectRef<BoardApi>,
    private val activity : Activity,
    private val feedId : Long,
    private val openInApp : Boolean
) : () -> Unit {
    override fun invoke() {
        val webView = boardApiRef.element.getWebView(activity, feedId)
        LoungeDialogs.showLoungeDialog(activity, webView.url, openInApp)
    }
}
