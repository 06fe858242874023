/*
 * Starts PopupActivity with TYPE and URL extras against a local NngServer. The server is seeded
 * with a lounge, a board, a writer, and three feeds, two with an image and one without, grouped as
 * a banner. The banner test checks that the first page loads three items, that tapping the image
 * opens the feed's web page in the lounge dialog and logs a HOME_BANNER click, and that destroying
 * the activity clears LoungeDialogs' activity and progress flag. The second test covers the
 * webview type and a TYPE value that matches nothing.
 */
package app.popup.view

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import app.lounge.ui.LoungeDialogs
import app.popup.BannerFragment
import app.tracking.ClickEvent
import app.ui.UiTest
import app.ui.UiTest.idle
import com.navercorp.nng.android.sdk.ui.WebViewFragment
import nng.api.facade.BoardApi
import nng.server.NngServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PopupActivityTest {
    private lateinit var server: NngServer

    @Before
    fun setUp() {
        server = NngServer.start()
        UiTest.setUp(server.hostPort)
        server.state.apply {
            addLounge("L1", "Lounge", "G1")
            addBoard("L1", 1, "Free", false, true)
            addUser("t1", "writer")
            val a = addFeed("L1", 1, "t1", "a", "A", listOf("https://localhost:1/a.png"))
            val b = addFeed("L1", 1, "t1", "b", "B", listOf("https://localhost:1/b.png"))
            val c = addFeed("L1", 1, "t1", "c", "C", listOf())
            // The group order a, b, c makes item 2 the feed without an image.
            addBannerGroup("L1", "FEED", a.feedId, b.feedId, c.feedId)
        }
    }

    @After
    fun tearDown() = server.shutdown()

    private fun start(vararg extras: Pair<String, String>) =
        Robolectric.buildActivity(PopupActivity::class.java, Intent().apply { extras.forEach { putExtra(it.first, it.second) } }).setup().also { idle() }

    @Test
    fun bannerPage() {
        val controller = start("TYPE" to "banner")
        val activity = controller.get()
        val page = activity.contentView.getChildAt(0) as BannerFragment
        // The banner items load in the background, so the test waits for all 3.
        UiTest.await { page.items.size == 3 }
        assertEquals(View.VISIBLE, activity.indicator.visibility)
        assertEquals(View.GONE, activity.backButton.visibility)
        assertSame(activity, LoungeDialogs.currentActivity)
        assertTrue(LoungeDialogs.inProgress)

        val now = SystemClock.uptimeMillis()
        // A down and an up at the same time and point form a tap on the image.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            page.imageView.dispatchTouchEvent(MotionEvent.obtain(now, now, it, 10f, 10f, 0))
        }
        idle()
        val feedId = page.items[0].feedId
        val web = LoungeDialogs.currentDialog!!.contentView.getChildAt(0) as WebViewFragment
        assertEquals(BoardApi().getWebView(activity, feedId).url, shadowOf(web.webView).lastLoadedUrl)
        val click = UiTest.events().single()
        assertEquals(ClickEvent.HOME_BANNER.eventName, click["event_name"])
        // The extras carry the tapped item's feed id.
        assertEquals(mapOf("lounge_id" to "L1", "feed_id" to feedId), click["extra"])
        LoungeDialogs.dismissDialog(true)
        idle()

        // A banner without an image shows no picture, not the previous one's.
        page.imageView.setImageDrawable(ColorDrawable(Color.RED))
        page.showPage(2)
        assertNull(page.imageView.drawable)

        activity.closeButton.performClick()
        assertTrue(activity.isFinishing)
        // Running the lifecycle to destroy is what clears the activity reference and the progress
        // flag.
        controller.pause().stop().destroy()
        assertNull(LoungeDialogs.currentActivity)
        assertFalse(LoungeDialogs.inProgress)
    }

    @Test
    fun webPageAndUnknownType() {
        val activity = start("TYPE" to "webview", "URL" to "https://localhost:1/page").get()
        val page = activity.contentView.getChildAt(0) as WebViewFragment
        assertEquals("https://localhost:1/page", shadowOf(page.webView).lastLoadedUrl)
        assertEquals(View.GONE, activity.indicator.visibility)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)

        // TYPE matching is case sensitive: WebView adds no page.
        assertEquals(0, start("TYPE" to "WebView", "URL" to "https://localhost:1/page").get().contentView.childCount)
    }
}
