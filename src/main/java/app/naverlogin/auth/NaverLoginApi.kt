/*
 * Exposes logout and conditional token refresh on top of the shared state that NaverLoginHelper's
 * initializer sets up. Both calls throw IllegalStateException until that initializer's posted
 * block has assigned the helper instance. Logout ends the OAuth session, clears WebView cookies
 * with the API suited to the SDK level, and then tells the shared handler's processor. A refresh
 * runs only when the state is NEED_REFRESH_TOKEN and a refresh token exists; a non-empty new token
 * drives the shared handler through notifyHandler(true).
 */
package app.naverlogin.auth

import android.content.Context
import android.os.Build
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import com.nhn.android.naverlogin.OAuthLogin
import com.nhn.android.naverlogin.data.OAuthLoginState

class NaverLoginApi {

    companion object Session {
        fun logout(context: Context) {
            checkNotNull(NaverLoginHelper.instance) { "Not Initialized NaverLogin" }
            OAuthLogin.getInstance().logout(context)
            // 웹뷰에 남아있는 쿠키 삭제
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                CookieManager.getInstance().removeAllCookies(null)
                CookieManager.getInstance().flush()
            } else {
                val manager = CookieSyncManager.createInstance(context)
                manager.startSync()
                val cookieManager = CookieManager.getInstance()
                cookieManager.removeAllCookie()
                cookieManager.removeSessionCookie()
                manager.stopSync()
                manager.sync()
            }
            // The processor hears about the logout only after the OAuth session and cookies are
            // cleared.
            NaverLoginHelper.naverLoginHandler.processor?.onLogout()
            NaverLoginHelper.naverLoginHandler.run(false)
        }

        fun refreshIfNeeded(context: Context, callback: (Boolean) -> Unit) {
            val helper = checkNotNull(NaverLoginHelper.instance) { "Not Initialized NaverLogin" }
            if (OAuthLoginState.NEED_REFRESH_TOKEN == OAuthLogin.getInstance().getState(context)) {
                // 갱신 토큰이 있을 때만 토큰 갱신 시도
                if (!OAuthLogin.getInstance().getRefreshToken(context).isNullOrEmpty()) {
                    // The task returns its result on the main thread, so the callback and
                    // notifyHandler run there.
                    NaverLoginHelper.TokenRefreshTask(context) { accessToken ->
                        if (!accessToken.isNullOrEmpty()) {
                            // This runs the processor and queued callbacks before the caller's own
                            // callback.
                            helper.notifyHandler(true)
                            callback(true)
                        } else {
                            callback(false)
                        }
                    }.execute()
                } else {
                    callback(false)
                }
            } else {
                callback(false)
            }
        }
    }
}
