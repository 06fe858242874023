/*
 * Robolectric tests drive the SDK's API calls against a local NngServer, seed its state per test,
 * and check both the decoded results and what the server received. setUp starts the server, points
 * the SDK's API servers at it, installs a LoungeInfo carrying the server's client credentials,
 * clears the shared activity and login helper, and seeds lounge L1 with two boards. Asynchronous
 * calls go through enqueue, which pumps the main looper until the SDK's listener or error handler
 * fires. Synchronous calls use service and execute. Tests that need a token call signIn first, and
 * tearDown shuts the server down after each test.
 */
package nng.api

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.widget.TextView
import app.config.ApiConfig
import app.config.request.TypedRequest
import app.lounge.ui.BannerUrlHandler
import app.lounge.ui.LoungeDialogs
import app.naverlogin.auth.AfterLoginProcessor
import app.naverlogin.auth.NaverLoginHelper
import app.network.convert.ConverterFactory
import app.signing.RequestSigner
import com.navercorp.nng.android.sdk.R
import com.navercorp.nng.android.sdk.api.entity.banner.BannerType
import com.navercorp.nng.android.sdk.api.entity.community.Boards
import com.navercorp.nng.android.sdk.api.entity.community.GameIdParam
import com.navercorp.nng.android.sdk.api.entity.community.SimpleLounge
import com.navercorp.nng.android.sdk.api.entity.community.SimpleUser
import com.nhn.android.naverlogin.OAuthLogin
import com.nhn.android.naverlogin.data.OAuthLoginState
import java.util.Date
import nng.api.error.ApiErrorHandler
import nng.api.error.NetworkDisconnectedException
import nng.api.error.ServerException
import nng.api.facade.BoardApi
import nng.api.service.endpoint.BannerApi
import nng.api.service.endpoint.GameApi
import nng.api.service.endpoint.LoungeApi
import nng.core.LoungeInfo
import nng.server.NngServer
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import retrofit2.Retrofit
import service.factory.ApiClientFactory

/** Issue 3's jobs, through the SDK's own calls, against the NNG replacement server (stubs/server). */
@RunWith(RobolectricTestRunner::class)
class NetworkApiTest {
    private lateinit var app: Application
    private lateinit var server: NngServer
    /**
     * Read through server on every access, so it always follows the server started in the current
     * setUp.
     */
    private val state get() = server.state

    /**
     * enqueue returns this when the error handler fires; as a data class it compares by value in
     * assertEquals.
     */
    data class Failure(val status: Int, val code: Int, val message: String)

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        server = NngServer.start().pointApiServers()
        /**
         * The server's own client id and secret go in here, and the board-list test checks that
         * requests carry exactly these headers.
         */
        LoungeInfo.instance = LoungeInfo(app, "L1", state.clientId, state.clientSecret, "1.0")
        /**
         * These are static, so they are cleared here to keep one test's current activity and
         * signed-in helper out of the next test.
         */
        LoungeDialogs.currentActivity = null
        NaverLoginHelper.instance = null
        state.addLounge("L1", "Lounge one", "G1")
        state.addBoard("L1", 1, "Free", false, true)
        /**
         * Guests see only "Free", so the board added with the first flag true is left out of the
         * guest listing.
         */
        state.addBoard("L1", 2, "Members", true, true)
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Runs the tasks queued on the main looper so far; SDK callbacks posted there run only when
     * this is called.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Signs in through the sign-in stand-in with an activity current; returns the access token. */
    private fun signIn(): String {
        // The processor finishes at once, and the idle that follows runs whatever the
        // initialization queued before tokens are issued.
        NaverLoginHelper.initializeOnMainThread(app, "cid", "csec", object : AfterLoginProcessor {
            override fun process(done: () -> Unit) = done()
            override fun onLogout() {}
        }, null)
        idle()
        OAuthLogin.getInstance().issueTokens(app)
        // Calls made after sign-in see a current activity unless a test clears it, as the
        // board-list test does.
        LoungeDialogs.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
        return OAuthLogin.getInstance().getAccessToken(app)
    }

    /** Enqueues the call and idles the main looper until its result or its Failure arrives there. */
    private fun <T> enqueue(call: ApiCall<T>, listener: ResultListener<T> = ResultListener()): Any? {
        var out: Any? = null
        var done = false
        call.enqueue(object : ResultListener<T>() {
            override fun onResponse(result: T) {
                // The result must arrive on the main thread; because idle drives the looper from
                // this thread, this fails if the SDK delivered it from elsewhere.
                assertTrue(Looper.myLooper() == Looper.getMainLooper())
                // Forwards to the caller's listener so a test can observe that handler's side
                // effects, such as the banner URL.
                listener.onResponse(result)
                out = result
                done = true
            }
        }, object : ApiErrorHandler() {
            override fun handleErrorCode(statusCode: Int, errorCode: Int, errorMessage: String) {
                // super runs first so the SDK's default error handling still happens; the error
                // test checks its dialog and sign-out.
                super.handleErrorCode(statusCode, errorCode, errorMessage)
                out = Failure(statusCode, errorCode, errorMessage)
                done = true
            }
        })
        // The HTTP work runs on other threads and only posts its callback to the main looper, so
        // each pass sleeps 5 ms and then idles. An answer after 40 ms takes about eight passes,
        // and the loop gives up after 10 s.
        val end = System.currentTimeMillis() + 10_000
        while (!done && System.currentTimeMillis() < end) {
            Thread.sleep(5)
            idle()
        }
        // Fails with "no answer" instead of returning null when neither callback ran in time.
        assertTrue("no answer", done)
        return out
    }

    /**
     * Builds an endpoint client for direct execute calls, which need no looper pumping.
     */
    private fun <T : Any> service(request: TypedRequest<T>) = ApiClientFactory.get().createService(request, ApiConfig.DEFAULT)

    @Test
    fun boardListTakesTheGuestPathThenTheSignedInPath() {
        val guest = enqueue(BoardApi().getBoards(app)) as Boards
        assertEquals(listOf("Free"), guest.boards.map { it.boardName })
        // takeRequest yields recorded requests in arrival order, so this is the guest call's
        // request.
        var request = server.web.takeRequest()
        assertTrue(request.path, request.path.startsWith("/nng_main_sdk/nng_main_sdk/sdk/v1/lounges/L1/boards?msgpad="))
        assertTrue(request.path.contains("&md="))
        assertEquals(state.clientId, request.getHeader("X-Naver-Client-Id"))
        assertEquals(state.clientSecret, request.getHeader("X-Naver-Client-Secret"))
        assertTrue(request.getHeader("User-Agent").endsWith("NAVER(client; glink; 100; 1.0)"))
        assertEquals(null, request.getHeader("Authorization"))

        val token = signIn()
        // The server now counts this token as an L1 member, and the member listing returns both
        // boards as writable.
        state.addMember("L1", token)
        LoungeDialogs.currentActivity = null // no SDK screen current, as after PopupActivity closes
        val member = enqueue(BoardApi().getBoards(app)) as Boards
        assertEquals(listOf(1 to true, 2 to true), member.boards.map { it.boardId to it.writable })
        request = server.web.takeRequest()
        // With a token, the path switches from nng_main_sdk to nng_naver_sdk and a Bearer header
        // is sent.
        assertTrue(request.path.startsWith("/nng_main_sdk/nng_naver_sdk/sdk/v1/lounges/L1/boards?"))
        assertEquals("Bearer $token", request.getHeader("Authorization"))
    }

    @Test
    fun feedsPageDecodesWithItsPaging() {
        val token = signIn()
        for (title in listOf("a", "b", "c")) state.addFeed("L1", 1, token, title, "text", emptyList())
        // Offset 0 and limit 2 over three feeds give the newest two, c then b, and paging still
        // reports a total of 3.
        val feeds = service(LoungeApi).getLoungeFeeds("L1", 1, "NEW", mapOf("offset" to "0", "limit" to "2")).execute()!!
        assertEquals(listOf("c", "b"), feeds.content.map { it.content!!.title })
        assertEquals("user1", feeds.content[0].user!!.nickname)
        assertEquals(3, feeds.paging!!.totalCount)
        assertEquals(2, feeds.paging!!.limit)
    }

    @Test
    fun boardDetailUrlIsBuiltWithoutARequest() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertEquals("https://${server.hostPort}/sdk_lounge/L1/board/detail/5", BoardApi().getWebView(activity, 5L).url)
        // A request count of 0 shows the URL comes only from the host and board id 5.
        assertEquals(0, server.web.requestCount)
    }

    @Test
    fun memberJoinAndGameJoinChangeTheServerState() {
        val token = signIn()
        val game = service(GameApi)
        assertFalse(game.getLoungeMe("L1").execute()!!.isRestrict())
        // Before postLoungeMe, the user is unrestricted and L1 has no members.
        assertTrue(state.lounge("L1").members.isEmpty())
        val lounge = enqueue(game.postLoungeMe("L1")) as SimpleLounge
        assertTrue(lounge.joined)
        assertEquals(setOf(token), state.lounge("L1").members)
        state.restrict("L1", token, "2099-01-02T00:00:00")
        val me = enqueue(game.getLoungeMe("L1")) as SimpleUser
        assertTrue(me.isRestrict())
        // The restriction time is reduced to its date plus a fixed Korean suffix.
        assertEquals("2099-01-02 해제 예정", me.restrictStatus!!.formatReleaseDate())

        // G1 is the game L1 was given in setUp, so joining adds the token to gameUsers. G2 fails
        // with 400 and 40000.
        game.joinGame("L1", GameIdParam("G1")).execute()
        assertEquals(setOf(token), state.lounge("L1").gameUsers)
        assertEquals(Failure(400, 40000, "gameId does not match the lounge's game"), enqueue(game.joinGame("L1", GameIdParam("G2"))))
    }

    @Test
    fun bannersAndDowntimeDecodeAndTheLastFeedGroupGivesTheUrl() {
        val token = signIn()
        val (f1, f2) = List(2) { state.addFeed("L1", 1, token, "t$it", "text", emptyList()).feedId }
        // Of two FEED groups and one NOTICE group, the handler receives the detail URL of f2, the
        // last FEED group's feed.
        state.addBannerGroup("L1", "FEED", f1)
        state.addBannerGroup("L1", "FEED", f2)
        state.addBannerGroup("L1", "NOTICE", f1)
        var url: String? = null
        enqueue(service(BannerApi).getBanners("L1"), BannerUrlHandler { url = it })
        assertEquals("https://${server.hostPort}/sdk_lounge/L1/board/detail/$f2", url)

        // With no downtime set, the list is empty. A window from a minute before now to a minute
        // after makes it active, giving a single DOWNTIME group.
        assertTrue(service(BannerApi).getDowntime("L1").execute()!!.bannerGroups.isEmpty())
        val now = System.currentTimeMillis()
        state.setDowntime("L1", "Maintenance", "back soon", Date(now - 60_000), Date(now + 60_000))
        val group = service(BannerApi).getDowntime("L1").execute()!!.bannerGroups.single()
        assertEquals(BannerType.DOWNTIME, group.bannerType)
        assertEquals("back soon", group.bannerItems[0].message)
    }

    @Test
    fun errorsReachTheReporterTheSignOutAndTheDefaultMessage() {
        val token = signIn()
        val now = System.currentTimeMillis()
        state.setDowntime("L1", "Maintenance", "server is busy", Date(now - 60_000), Date(now + 60_000))
        // Active downtime makes the board call fail with 503 and 90000 and the downtime message.
        // The default handler shows that message in a dialog's contentView.
        assertEquals(Failure(503, 90000, "server is busy"), enqueue(BoardApi().getBoards(app)))
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("server is busy", dialog.findViewById<TextView>(R.id.contentView).text.toString())

        state.expireToken(token)
        // An expired token gives 401. The handler signs out, leaving NEED_LOGIN, and the latest
        // dialog is still the earlier one, so no new dialog appears.
        assertEquals(401, (enqueue(BoardApi().getBoards(app)) as Failure).status)
        assertEquals(OAuthLoginState.NEED_LOGIN, OAuthLogin.getInstance().getState(app))
        assertEquals(dialog, ShadowDialog.getLatestDialog())

        // An object without "content" does not convert.
        val converter = ConverterFactory().responseBodyConverter(Boards::class.java, arrayOf(),
                Retrofit.Builder().baseUrl("https://localhost/").build())
        try {
            // Lacking "content", conversion must throw, but not as a ServerException.
            converter.convert(ResponseBody.create(MediaType.get("application/json"), "{\"boards\":[]}"))
            fail()
        } catch (e: Exception) {
            assertFalse(e is ServerException)
        }

        // Once the server is down, enqueue reports NETWORK_DISCONNECTED with error code 0 and the
        // default message. A synchronous execute throws NetworkDisconnectedException, whose status
        // is not 401.
        server.shutdown()
        val default = app.getString(R.string.api_error_default_message)
        assertEquals(Failure(CommonErrorCode.NETWORK_DISCONNECTED.code(), 0, default), enqueue(BoardApi().getBoards(app)))
        try {
            BoardApi().getBoards(app).execute()
            fail()
        } catch (e: NetworkDisconnectedException) {
            assertNotEquals(401, e.statusCode)
        }
    }

    @Test
    fun signedUrlsAreVerifiedOverTheirFirst255Chars() {
        // A plain client sends valid client headers, so the signature alone decides between 200
        // and 403.
        val client = OkHttpClient()
        fun get(url: String) = client.newCall(Request.Builder().url(url)
                .header("X-Naver-Client-Id", state.clientId).header("X-Naver-Client-Secret", state.clientSecret)
                .build()).execute().use { it.code() }

        val base = "${server.baseUrl}/nng_main_sdk/nng_main_sdk/sdk/v1/lounges/L1/boards"
        assertEquals(200, get(RequestSigner.signUrl(base)))
        // Changing L1 to L2 after signing breaks the signature.
        assertEquals(403, get(RequestSigner.signUrl(base).replace("/L1/", "/L2/")))

        // The 300-character pad stays in the query, and signUrl appends &msgpad after it.
        val long = RequestSigner.signUrl(base + "?pad=" + "a".repeat(300))
        assertTrue(long, long.contains("a".repeat(300) + "&msgpad="))
        // The index is 290 characters into the pad, past position 255. Changing a character there
        // still gives 200, while changing the pad's first character, within the first 255, gives
        // 403.
        val tail = long.indexOf("a".repeat(300)) + 290
        assertTrue(tail > 255)
        assertEquals(200, get(long.substring(0, tail) + "b" + long.substring(tail + 1)))
        assertEquals(403, get(long.replaceFirst("?pad=a", "?pad=b")))
    }
}
