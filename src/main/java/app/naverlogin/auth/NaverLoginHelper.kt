/*
 * Sets up the Naver OAuth client and one shared LoginHandler on the main thread, then drives login
 * and token refresh through that handler. The block posted by initializeOnMainThread must have run
 * before login, checkAndRefresh or the NaverLoginApi calls, because they read instance and the
 * lateinit handler. checkAndRefresh queues the caller's callback on the handler, then either
 * refreshes the token in an AsyncTask or opens the login activity. A successful path ends in the
 * handler's run(true), which fires the queued callbacks.
 */
package app.naverlogin.auth

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import com.nhn.android.naverlogin.LoginPermissionGate
import com.nhn.android.naverlogin.OAuthLogin
import com.nhn.android.naverlogin.OAuthLoginHandler
import com.nhn.android.naverlogin.data.OAuthLoginState
import com.nhn.android.naverlogin.ui.OAuthLoginActivity

internal class NaverLoginHelper {

    /** 사전 작업 */
    companion object Initializer {
        /**
         * Stays null until the posted initializer block runs, so callers use it to tell whether
         * setup has finished.
         */
        var instance: NaverLoginHelper? = null
            internal set
        /**
         * Reading this before the posted block runs throws UninitializedPropertyAccessException.
         */
        lateinit var naverLoginHandler: LoginHandler
            internal set

        /** OAuth client id, secret 설정 (메인 스레드에서 실행)
         * @param context Context
         * @param oauthClientId 네이버에서 제공하는 Client ID
         * @param oauthClientSecret 네이버에서 제공하는 Client Secret
         * @param afterLoginProcessor 로그인 후 처리 담당
         * @param loginCallback 로그인 완료 시 호출되는 콜백
         */
        fun initializeOnMainThread(
            context: Context,
            oauthClientId: String,
            oauthClientSecret: String,
            afterLoginProcessor: AfterLoginProcessor,
            loginCallback: ((Boolean) -> Unit)?
        ) {
            // Everything below is deferred to the main looper, so instance and naverLoginHandler
            // are not yet set when this function returns.
            Handler(Looper.getMainLooper())
                .post {
                    val helper = NaverLoginHelper()
                    naverLoginHandler = LoginHandler().apply {
                        this.processor = afterLoginProcessor
                        this.loginCallback = loginCallback
                    }
                    // The client is initialized only when the stored state is not already OK.
                    if (OAuthLoginState.OK != OAuthLogin.getInstance().getState(context)) {
                        OAuthLogin.getInstance().init(
                            context,
                            oauthClientId,
                            oauthClientSecret,
                            "nng"
                        )
                    }
                    instance = helper
                }
        }
    }

    /**
     * doInBackground refreshes the token on a worker thread, and onPostExecute hands the possibly
     * null token to onRefreshed on the main thread.
     */
    class TokenRefreshTask(
        val context: Context,
        var onRefreshed: ((String?) -> Unit)?
    ) :
        AsyncTask<Void, Void, String>() {

        override fun onPreExecute() {}

        override fun doInBackground(vararg params: Void): String? =
            OAuthLogin.getInstance().refreshAccessToken(context)

        override fun onPostExecute(accessToken: String?) {
            onRefreshed?.invoke(accessToken)
        }
    }

    /** 로그인 시작 */
    fun login(context: Context) = startLogin(context, naverLoginHandler)

    /** 로그인 시작
     * @param context Context
     * @param oauthLoginHandler OAuhtLoginHandler
     */
    fun startLogin(
        context: Context,
        oauthLoginHandler: OAuthLoginHandler
    ) {
        // When the permission check does not pass at once, the lambda restarts this method if it
        // later receives true.
        val permResult = LoginPermissionGate.check(context, true) {
            // 권한허용 후 로그인 계속
            if (it)
                startLogin(context, oauthLoginHandler)
        }
        if (permResult) {
            // The handler is assigned before the activity starts, so the login result reaches this
            // handler.
            OAuthLogin.loginHandler = oauthLoginHandler
            context.startActivity(Intent(context, OAuthLoginActivity::class.java))
        }
    }

    /** [주의] 토큰 갱신 후 handler를 호출하기 위한 용도로 사용 */
    fun notifyHandler(success: Boolean) {
        try {
            // Exceptions thrown by the processor or the callbacks are logged and not rethrown.
            naverLoginHandler.run(success)
        } catch (e: Exception) {
            Log.d("NaverLoginHelper", e.toString())
        }
    }

    /** 토큰 상태에 따른 로그인 및 갱신 */
    fun checkAndRefresh(context: Context, loginCallback: ((Boolean) -> Unit)?) {
        OAuthLogin.getInstance().let { oauthLogin ->
            val stateResult = oauthLogin.getState(context)
            // Login is marked as expected only for the NEED_LOGIN and NEED_INIT states.
            if (stateResult == OAuthLoginState.NEED_LOGIN || stateResult == OAuthLoginState.NEED_INIT) {
                oauthLogin.setLoginExpected(true)
            } else {
                oauthLogin.setLoginExpected(false)
            }
            // The callback stays queued until the next successful run. Calling this method twice
            // with the same callback queues it twice.
            naverLoginHandler.pendingCallbacks.let { callbacks ->
                if (null != loginCallback)
                    callbacks.add(loginCallback)
            }
            // OK and NEED_REFRESH_TOKEN both try a refresh when a refresh token exists. An empty
            // new token falls back to interactive login, and a non-empty one calls
            // notifyHandler(true), which drains the queue. NEED_INIT does nothing, so the queued
            // callback waits.
            when (oauthLogin.getState(context)) {
                OAuthLoginState.OK, OAuthLoginState.NEED_REFRESH_TOKEN -> {
                    if (!TextUtils.isEmpty(oauthLogin.getRefreshToken(context)))
                        TokenRefreshTask(context) {
                            if (TextUtils.isEmpty(it))
                                login(context)
                            else notifyHandler(true)
                        }.execute()
                    else login(context)
                }
                OAuthLoginState.NEED_LOGIN -> {
                    login(context)
                }
                else /*NEED_INIT 또는 상태 없음: 처리하지 않음*/ -> {
                }
            }
        }
    }
}
