/*
 * Runs after a yes/no answer: false does nothing, a restricted current user sees a confirmation
 * dialog with the release date, and anyone else gets ShowTitledPopupAction posted to the main
 * thread.
 */
package app.lounge.ui

import android.app.Activity
import android.net.Uri
import app.dialog.DialogUtils

class ActivityRestrictCheck (
    private val activity : Activity,
    private val requestCode : Int,
    private val title : String,
    private val body : String?,
    private val imageUri : Uri?
): (Boolean) ->Unit {

    override fun invoke(proceed: Boolean) {

        if (!proceed) {
            return
        }

        // A null current user makes this false, so that user gets the popup.
        if (LoungeDialogs.currentUser?.isRestrict() == true) {
            val releaseDate = LoungeDialogs.currentUser?.restrictStatus?.formatReleaseDate()
            val message = "현재 활동제한 상태입니다.\n" + "활동제한 기간동안 해당라운지에서 글쓰기와 댓글쓰기, 채팅 등의 활동을 하실 수 없습니다."
            DialogUtils.showConfirmDialog(activity, message, releaseDate, null)
        }
        else {
            LoungeDialogs.runOnMainThread(ShowTitledPopupAction(activity, requestCode, title, body, imageUri))
        }
    }
}
