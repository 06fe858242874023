package app.naverlogin.auth

/**
 * 로그인 후 처리
 *
 * LoginHandler runs [process] after each successful login or token refresh; the login callbacks
 * fire only once it calls done. [onLogout] clears what process set up.
 */
interface AfterLoginProcessor {
    fun process(done: () -> Unit)
    fun onLogout()
}
