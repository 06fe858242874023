/*
 * Receives the login result and, only on success, lets the processor finish its post-login work,
 * then calls loginCallback and every queued pending callback once before emptying the queue.
 */
package app.naverlogin.auth

import com.nhn.android.naverlogin.OAuthLoginHandler

/**
 * 네이버 로그인 최종처리
 *
 */
internal class LoginHandler : OAuthLoginHandler() {
    var processor: AfterLoginProcessor? = null
    var loginCallback: ((Boolean) -> Unit)? = null
    var pendingCallbacks: ArrayList<((Boolean) -> Unit)?> = arrayListOf()

    override fun run(success: Boolean) {
        if (success) {
            processor?.process {
                loginCallback?.invoke(success)
                pendingCallbacks.forEach { it?.invoke(success) }
                pendingCallbacks.clear()
            }
        }
    }
}
