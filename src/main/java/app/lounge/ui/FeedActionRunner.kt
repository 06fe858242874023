package app.lounge.ui

import android.app.Activity
import kotlin.jvm.internal.Ref
import nng.api.facade.BoardApi

/**
 * Makes sure the shared board api is set and the activity is current, then runs the next action
 * (an OpenUrlAction) on the main thread.
 */
class FeedActionRunner(
    private val boardApi: Ref.ObjectRef<BoardApi>,
    private val feedId: Long,
    private val activity: Activity,
    private val next: () -> Unit
) : () -> Unit {
    override fun invoke() {
        if (boardApi.element == null) {
            boardApi.element = BoardApi()
        }
        LoungeDialogs.currentActivity = activity
        LoungeDialogs.runOnMainThread(next)
    }
}
