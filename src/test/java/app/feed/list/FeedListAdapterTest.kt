/*
 * Builds a FeedListAdapter over three feeds: a blocked one, one without represent content, and one
 * with a video represent content. It creates and binds a holder for each position inside a
 * Robolectric activity, then checks the texts and visibilities each row shows and that binding
 * raised the end-of-list listener once. It then checks that clicking the last row opens that
 * feed's web page in the lounge dialog and logs one click event. Finally it rebinds that holder to
 * an empty feed and checks that a click adds no event and no page.
 */
package app.feed.list

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import app.lounge.ui.LoungeDialogs
import app.tracking.ClickEvent
import app.ui.UiTest
import app.ui.UiTest.idle
import com.navercorp.nng.android.sdk.R
import com.navercorp.nng.android.sdk.api.entity.community.ContentType
import com.navercorp.nng.android.sdk.api.entity.community.FeedRepresentContent
import com.navercorp.nng.android.sdk.api.entity.community.SimpleFeed
import com.navercorp.nng.android.sdk.api.entity.community.SimpleFeedContent
import com.navercorp.nng.android.sdk.api.entity.community.SimpleUser
import com.navercorp.nng.android.sdk.ui.WebViewFragment
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import nng.api.facade.BoardApi
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FeedListAdapterTest {

    /**
     * Builds a feed whose creation time is now minus secondsAgo, formatted as yyyyMMddHHmmss. So
     * 90 gives a time a minute and a half back and 7200 gives two hours back. The nickname is
     * wrapped in bold tags, and the assertions expect them stripped on screen.
     */
    private fun feed(id: Int, title: String, secondsAgo: Long, represent: FeedRepresentContent?) = SimpleFeed(
        SimpleUser("<b>nick</b>"),
        SimpleFeedContent(id, "L1", "L1", title, 4, 2, 9,
            SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(Date(System.currentTimeMillis() - secondsAgo * 1000)), represent)
    )

    @Test
    fun rowsBindAndOpenTheirFeed() {
        val activity = UiTest.setUp()
        LoungeDialogs.currentActivity = null // a host binds the list right after the start
        var asked = 0
        val adapter = FeedListAdapter().apply {
            feeds.addAll(listOf(
                SimpleFeed(isBlocked = true),
                feed(11, "<i>first</i>", 90, null),
                feed(12, "second", 7200, FeedRepresentContent(ContentType.VIDEO, "https://localhost:1/v", 3))
            ))
            // asked counts end-of-list callbacks; binding positions 0 to 2 is expected to raise
            // exactly one.
            loadMoreListener = object : FeedListAdapter.OnEndReachedListener {
                override fun onEndReached() { asked++ }
            }
        }
        // Each holder is created with the view type of its own position, which is how position 0,
        // the blocked feed, gets a BlockFeedViewHolder.
        val holders = (0..2).map { i ->
            adapter.onCreateViewHolder(FrameLayout(activity), adapter.getItemViewType(i)).also { adapter.onBindViewHolder(it, i) }
        }
        assertTrue(holders[0] is BlockFeedViewHolder)
        val (first, second) = holders.drop(1).map { it.itemView }
        // Reads nickname, title, relative time, buff count and attach count in that order, so each
        // row compares as one list.
        fun View.texts() = listOf(R.id.nng_nick_name, R.id.nng_title_text, R.id.nng_create_at, R.id.nng_buff_count, R.id.nng_attach_count)
            .map { findViewById<TextView>(it).text.toString() }
        fun View.shown() = listOf(R.id.nng_image_thumb, R.id.nng_thumb_outline, R.id.nng_attach_video, R.id.nng_attach_count, R.id.nng_item_line_bottom)
            .map { findViewById<View>(it).visibility == View.VISIBLE }
        // Tags are stripped from nickname and title, 90 seconds shows the one-minute label, and
        // with no represent content the attach count is empty and the bottom line is visible.
        assertEquals(listOf("nick", "first", "1분 전", "4", ""), first.texts())
        assertEquals(listOf(false, false, false, false, true), first.shown())
        assertEquals(listOf("nick", "second", "2시간 전", "4", "3"), second.texts())
        // With video represent content carrying count 3, the thumbnail, its outline, the video
        // mark and the count are shown, while the bottom line is hidden.
        assertEquals(listOf(true, true, true, true, false), second.shown())
        assertEquals(1, asked)

        second.performClick()
        // idle() runs the posted work so the dialog exists before it is read.
        idle()
        val page = LoungeDialogs.currentDialog!!.contentView.getChildAt(0) as WebViewFragment
        // The page must load the same URL that BoardApi builds for feed 12 in this activity.
        assertEquals(BoardApi().getWebView(activity, 12L).url, shadowOf(page.webView).lastLoadedUrl)
        val click = UiTest.events().single()
        assertEquals(ClickEvent.ARTICLE_LIST_DETAIL.eventName, click["event_name"])
        // The extras carry the row's lounge id and the feed id as a Long.
        assertEquals(mapOf("lounge_id" to "L1", "feed_id" to 12L), click["extra"])

        // Rebound to a row without user or content, the row shows no nickname and opens nothing.
        adapter.feeds[2] = SimpleFeed()
        // The same holder is rebound, so the click listener set at the first bind is replaced by
        // one for the empty feed.
        adapter.onBindViewHolder(holders[2], 2)
        second.performClick()
        idle()
        assertEquals("", second.findViewById<TextView>(R.id.nng_nick_name).text.toString())
        // Still one event and one page in the dialog: the second click did nothing.
        assertEquals(1, UiTest.events().size)
        assertEquals(1, LoungeDialogs.currentDialog!!.contentView.childCount)
    }
}
