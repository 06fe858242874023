package app.naverlogin

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.webkit.CookieManager
import app.naverlogin.auth.AfterLoginProcessor
import app.naverlogin.auth.NaverLoginApi
import app.naverlogin.auth.NaverLoginHelper
import com.nhn.android.naverlogin.OAuthLogin
import com.nhn.android.naverlogin.data.OAuthLoginState
import com.nhn.android.naverlogin.ui.OAuthLoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NaverLoginTest {
    private lateinit var app: Application
    private val oauth = OAuthLogin.getInstance()
    private val events = mutableListOf<String>()
    private val processor = object : AfterLoginProcessor {
        override fun process(done: () -> Unit) {
            events += "process"
            done()
        }

        override fun onLogout() {
            events += "logout"
        }
    }

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        NaverLoginHelper.instance = null
        OAuthLogin.loginHandler = null
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun initialize() {
        NaverLoginHelper.initializeOnMainThread(app, "cid", "csec", processor) { events += "init:$it" }
        assertEquals(null, NaverLoginHelper.instance)
        idle()
        assertNotNull(NaverLoginHelper.instance)
    }

    /** Idles the main looper until the AsyncTask's result has arrived. */
    private fun awaitEvent(event: String) {
        val end = System.currentTimeMillis() + 10_000
        while (event !in events && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            idle()
        }
    }

    @Test
    fun loginStartsTheLoginScreenAndFinishesWithTheCallbacks() {
        initialize()
        assertEquals(OAuthLoginState.NEED_LOGIN, oauth.getState(app))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        NaverLoginHelper.instance!!.checkAndRefresh(activity) { events += "cb:$it" }
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(OAuthLoginActivity::class.java.name, started.component!!.className)
        assertTrue(events.isEmpty())

        val login = Robolectric.buildActivity(OAuthLoginActivity::class.java, started).setup()
        idle()
        assertTrue(login.get().isFinishing)
        assertEquals(OAuthLoginState.OK, oauth.getState(app))
        assertEquals(listOf("process", "init:true", "cb:true"), events)
    }

    @Test
    fun refreshGivesANewTokenOnlyWithARefreshToken() {
        initialize()
        oauth.saveTokens(app, "AT0", "RT1", System.currentTimeMillis() / 1000 - 10)
        assertEquals(OAuthLoginState.NEED_REFRESH_TOKEN, oauth.getState(app))
        NaverLoginApi.refreshIfNeeded(app) { events += "cb:$it" }
        awaitEvent("cb:true")
        assertEquals(listOf("process", "init:true", "cb:true"), events)
        assertEquals(OAuthLoginState.OK, oauth.getState(app))
        assertNotEquals("AT0", oauth.getAccessToken(app))

        // A valid token needs no refresh; without a refresh token there is none.
        events.clear()
        NaverLoginApi.refreshIfNeeded(app) { events += "cb:$it" }
        oauth.saveTokens(app, "AT0", null, System.currentTimeMillis() / 1000 - 10)
        NaverLoginApi.refreshIfNeeded(app) { events += "cb:$it" }
        assertEquals(listOf("cb:false", "cb:false"), events)
        assertEquals(OAuthLoginState.NEED_LOGIN, oauth.getState(app))
    }

    @Test
    fun logoutClearsTokensAndCookies() {
        val error = runCatching { NaverLoginApi.logout(app) }.exceptionOrNull()
        assertEquals("Not Initialized NaverLogin", (error as IllegalStateException).message)

        initialize()
        oauth.saveTokens(app, "AT1", "RT1", System.currentTimeMillis() / 1000 + 3600)
        CookieManager.getInstance().setCookie("https://nid.example", "NID=1")
        NaverLoginApi.logout(app)
        idle()
        assertEquals(OAuthLoginState.NEED_LOGIN, oauth.getState(app))
        assertEquals(null, oauth.getAccessToken(app))
        assertEquals(false, CookieManager.getInstance().hasCookies())
        assertEquals(listOf("logout"), events)
    }
}
