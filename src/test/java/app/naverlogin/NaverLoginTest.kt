/*
 * Drives the Naver login flow against a local NngServer. NNGSdk.initialize creates
 * NaverLoginHelper only once the main looper runs, and a login starts OAuthLoginActivity. After
 * login, the tests check token state, the member read from the server, and the login and
 * restriction dialogs. setUp clears the helper, the login handler and the current user, and points
 * LoungeDialogs at a fresh activity, so each test starts from the same static state. Background
 * results reach the callbacks only through the main looper, so await sleeps and idles until its
 * condition holds.
 */
package app.naverlogin

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.widget.TextView
import app.lounge.ui.LoungeDialogs
import app.naverlogin.auth.NaverLoginApi
import app.naverlogin.auth.NaverLoginHelper
import com.navercorp.nng.android.sdk.NNGSdk
import com.navercorp.nng.android.sdk.R
import com.navercorp.nng.android.sdk.api.entity.community.SimpleUser
import com.nhn.android.naverlogin.OAuthLogin
import com.nhn.android.naverlogin.data.OAuthLoginState
import com.nhn.android.naverlogin.ui.OAuthLoginActivity
import nng.api.ApiServer
import nng.server.NngServer
import org.junit.After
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
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class NaverLoginTest {
    private lateinit var server: NngServer
    private lateinit var app: Application
    private lateinit var activity: Activity
    /**
     * A singleton shared by every test; seedTokens writes tokens straight into it.
     */
    private val oauth = OAuthLogin.getInstance()
    /**
     * Callback results, recorded as strings such as cb:true, in arrival order.
     */
    private val events = mutableListOf<String>()

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        server = NngServer.start()
        server.state.addLounge("L1", "Lounge one", "G1")
        NaverLoginHelper.instance = null
        OAuthLogin.loginHandler = null
        LoungeDialogs.currentUser = null
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        LoungeDialogs.currentActivity = activity
    }

    @After
    fun tearDown() = server.shutdown()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun initialize() {
        // Every ApiServer is mapped to the fake server's host and port.
        NNGSdk.initialize(app, "L1", server.state.clientId, server.state.clientSecret, "1.0",
                ApiServer.values().associateWith { server.hostPort })
        // The helper is still null right after initialize; it appears only after idling, so its
        // creation is posted to the main looper.
        assertEquals(null, NaverLoginHelper.instance)
        idle()
        assertNotNull(NaverLoginHelper.instance)
    }

    /** Idles the main looper until the result of background work (AsyncTask, request) has arrived. */
    private fun awaitEvent(event: String) = await { event in events }

    private fun await(done: () -> Boolean) {
        // Gives up after ten seconds without failing; the assertions that follow report a timeout
        // as a mismatch.
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            idle()
        }
    }

    /** Finishes the login screen that [from] started. */
    private fun finishLogin(from: Activity) {
        // nextStartedActivity takes the intent that from started. Building the login activity with
        // that intent and idling lets it complete the login and finish.
        val started = shadowOf(from).nextStartedActivity
        assertEquals(OAuthLoginActivity::class.java.name, started.component!!.className)
        val login = Robolectric.buildActivity(OAuthLoginActivity::class.java, started).setup()
        idle()
        assertTrue(login.get().isFinishing)
    }

    /**
     * The expiry is absolute seconds: now/1000 + expiresIn. So -10 is an expiry ten seconds ago,
     * and 3600 is valid for an hour.
     */
    private fun seedTokens(refresh: String?, expiresIn: Long) =
            oauth.saveTokens(app, "AT0", refresh, System.currentTimeMillis() / 1000 + expiresIn)

    @Test
    fun loginStartsTheLoginScreenThenReadsTheMember() {
        initialize()
        assertEquals(OAuthLoginState.NEED_LOGIN, oauth.getState(app))
        NaverLoginHelper.instance!!.checkAndRefresh(activity) { events += "cb:$it" }
        // Without tokens, no callback comes until the login screen has finished.
        assertTrue(events.isEmpty())
        finishLogin(activity)
        awaitEvent("cb:true")
        assertEquals(listOf("cb:true"), events)
        assertEquals(OAuthLoginState.OK, oauth.getState(app))
        // The fake server looks up the member by the new access token; that member must become the
        // current user.
        val member = server.state.user(oauth.getAccessToken(app))
        assertEquals(member.nickname, LoungeDialogs.currentUser!!.nickname)

        // The next run's start reads the saved sign-in's member, whom the server now restricts.
        server.state.restrict("L1", oauth.getAccessToken(app), "2099-01-02T00:00:00")
        // Clearing the user and the helper stands in for a new app run that keeps the saved
        // tokens.
        LoungeDialogs.currentUser = null
        NaverLoginHelper.instance = null
        initialize()
        await { LoungeDialogs.currentUser != null }
        LoungeDialogs.showMessage(activity)
        idle()
        // The restriction end time is shown by its date part only.
        assertEquals("2099-01-02 해제 예정", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.contentView).text.toString())
    }

    @Test
    fun refreshGivesANewTokenOnlyWithARefreshToken() {
        initialize()
        seedTokens("RT1", -10)
        // An expired token with a refresh token gives NEED_REFRESH_TOKEN.
        assertEquals(OAuthLoginState.NEED_REFRESH_TOKEN, oauth.getState(app))
        NaverLoginApi.refreshIfNeeded(app) { events += "cb:$it" }
        awaitEvent("cb:true")
        assertEquals(listOf("cb:true"), events)
        assertEquals(OAuthLoginState.OK, oauth.getState(app))
        // The refresh must replace the seeded access token.
        assertNotEquals("AT0", oauth.getAccessToken(app))
        // The member is read after the callback.
        await { LoungeDialogs.currentUser != null }
        assertNotNull(LoungeDialogs.currentUser)

        // A valid token needs no refresh; without a refresh token there is none.
        events.clear()
        NaverLoginApi.refreshIfNeeded(app) { events += "cb:$it" }
        seedTokens(null, -10)
        NaverLoginApi.refreshIfNeeded(app) { events += "cb:$it" }
        // Both answers are asserted without idling: false for a token that needs no refresh, and
        // false when no refresh token exists. The second leaves the state at NEED_LOGIN.
        assertEquals(listOf("cb:false", "cb:false"), events)
        assertEquals(OAuthLoginState.NEED_LOGIN, oauth.getState(app))
    }

    @Test
    fun logoutClearsTokensCookiesAndTheMember() {
        val error = runCatching { NaverLoginApi.logout(app) }.exceptionOrNull()
        // Logout before the SDK is initialized throws this IllegalStateException.
        assertEquals("Not Initialized NaverLogin", (error as IllegalStateException).message)

        initialize()
        seedTokens("RT1", 3600)
        LoungeDialogs.currentUser = SimpleUser("me")
        // A cookie is set so the test can check that logout clears all cookies, not just the
        // tokens and user.
        CookieManager.getInstance().setCookie("https://nid.example", "NID=1")
        NaverLoginApi.logout(app)
        idle()
        assertEquals(OAuthLoginState.NEED_LOGIN, oauth.getState(app))
        assertEquals(null, oauth.getAccessToken(app))
        assertEquals(false, CookieManager.getInstance().hasCookies())
        assertEquals(null, LoungeDialogs.currentUser)
    }

    @Test
    fun checkLoginAsksToSignInUnlessSignedIn() {
        initialize()
        LoungeDialogs.checkLogin(activity) { events += "cb:$it" }
        idle()
        val prompt = ShadowDialog.getLatestDialog()
        assertEquals("로그인 후 이용할 수 있습니다.", prompt.findViewById<TextView>(R.id.contentView).text.toString())
        // The negative button answers false and starts no login.
        prompt.findViewById<View>(R.id.buttonDefaultNegative).performClick()
        idle()
        assertEquals(listOf("cb:false"), events)

        LoungeDialogs.checkLogin(activity) { events += "cb:$it" }
        idle()
        // The positive button starts the login screen, and finishing it answers true.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.buttonDefaultPositive).performClick()
        idle()
        finishLogin(activity)
        awaitEvent("cb:true")
        assertEquals(listOf("cb:false", "cb:true"), events)

        // Signed in: true at once, no prompt.
        val shown = ShadowDialog.getShownDialogs().size
        LoungeDialogs.checkLogin(activity) { events += "signed:$it" }
        // When signed in, the callback runs before checkLogin returns.
        assertEquals("signed:true", events.last())
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }
}
