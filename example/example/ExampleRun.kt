/*
 * Drives the SDK end to end under Robolectric against two local servers. It first seeds one
 * server's state with a lounge, two boards, a user, two feeds and a banner group, then initializes
 * the SDK with every ApiServer pointed at that server. The run then walks through the lounge
 * popup, sign-in, boards, the feed adapter, events, a photo post, the banner popup, the jackpot
 * logs and an event flush to the second server. Asynchronous steps are joined through await. Order
 * matters, because later steps read the sign-in state, feed ids and posted record produced by
 * earlier ones.
 */
package example

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import app.config.ApiConfig
import app.dialog.DialogUtils
import app.dialog.builder.ListDialogBuilder.ListItem
import app.feed.list.FeedListAdapter
import app.jackpot.JackpotLogSendManager
import app.lounge.ui.LoungeDialogs
import app.popup.BannerFragment
import app.popup.view.PopupActivity
import app.tracking.Analytics
import app.tracking.ClickEvent
import app.tracking.SceneEvent
import com.navercorp.nng.android.sdk.NNGSdk
import com.navercorp.nng.android.sdk.R
import com.navercorp.nng.android.sdk.upload.NNGStepwiseTaskService
import com.navercorp.nng.android.sdk.ui.WebViewFragment
import com.nhn.android.naverlogin.ui.OAuthLoginActivity
import io.selvedex.sdk.configuration.CoreWrapper
import io.selvedex.sdk.m.ServerUrls
import io.selvedex.server.SelvedexServer
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import lib.base.common.sdk.posting.upload.PostingEvent
import lib.base.common.sdk.posting.upload.model.PostingRecord
import nng.api.ApiCall
import nng.api.ApiServer
import nng.api.ResultListener
import nng.api.error.ApiErrorHandler
import nng.api.facade.BoardApi
import nng.api.service.endpoint.GameApi
import nng.api.service.endpoint.LoungeApi
import nng.server.NngServer
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import service.factory.ApiClientFactory

/** A host app's run of the SDK against the local replacement servers; prints what they answered. */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    /**
     * Robolectric's application for the run. It serves as the SDK's context, supplies the cache
     * directory that holds the posted image, and hosts the posting broadcast receiver.
     */
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Runs the tasks queued on Robolectric's main looper. Dialogs, clicks and callbacks posted to
     * the main thread take effect only after this call.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls done every 10 ms and drains the main looper between checks, so callbacks posted there
     * can run. It throws IllegalStateException("timed out") once 10 000 ms pass without done
     * turning true.
     */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            idle()
        }
    }

    /** Enqueues the call as an app does and waits for its answer. */
    private fun <T> result(call: ApiCall<T>): T {
        // Null means no answer yet, and await stops only on a non-null value. So T must not
        // resolve to a null answer.
        var out: T? = null
        // Only onResponse is overridden. If it never runs, out stays null and await throws after
        // ten seconds.
        call.enqueue(object : ResultListener<T>() {
            override fun onResponse(result: T) { out = result }
        }, ApiErrorHandler())
        await { out != null }
        // The await above has already seen out as non-null.
        return out!!
    }

    @Test
    fun run() {
        val nng = NngServer.start()
        val selvedex = SelvedexServer().start()
        // Seeds the state before the SDK starts: lounge L1 in game G1, boards 1 and 2, user t1,
        // and two feeds on board 1. The FEED banner group then refers to those feeds by id.
        nng.state.apply {
            addLounge("L1", "Example lounge", "G1")
            addBoard("L1", 1, "Free", false, true)
            addBoard("L1", 2, "Notice", false, false)
            addUser("t1", "writer")
            val a = addFeed("L1", 1, "t1", "Season opens", "Welcome", listOf("https://localhost:1/a.png"))
            val b = addFeed("L1", 1, "t1", "First guide", "Read me", listOf("https://localhost:1/b.png"))
            addBannerGroup("L1", "FEED", a.feedId, b.feedId)
        }
        // Maps every ApiServer value to the local server's host and port, so every endpoint group
        // the SDK calls reaches it. Client id and secret are read from the same state.
        NNGSdk.initialize(app, "L1", nng.state.clientId, nng.state.clientSecret, "1.0",
            ApiServer.values().associateWith { nng.hostPort })
        // Lets work that initialization posted to the main thread run before any screen opens.
        idle()
        // A plain Activity taken through setup acts as the host screen for every dialog below.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        // The lounge popup for a feed, as a guest.
        LoungeDialogs.showLoungeDialog(activity, BoardApi().getWebView(activity, nng.state.feeds()[0].feedId.toLong()).url, false)
        idle()
        // The dialog's first content child is the web page fragment. Its shadow's lastLoadedUrl
        // shows which URL the popup actually loaded.
        val page = LoungeDialogs.currentDialog!!.contentView.getChildAt(0) as WebViewFragment
        println("lounge popup loads: ${shadowOf(page.webView).lastLoadedUrl}")
        LoungeDialogs.dismissDialog(true)
        idle()

        // Sign-in: the SDK's prompt, then the login screen of the sign-in stand-in.
        var signedIn: Boolean? = null
        // signedIn stays null until the callback fires, which is what the await below waits on.
        LoungeDialogs.checkLogin(activity) { signedIn = it }
        idle()
        // Clicks the positive button of the SDK's prompt.
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.buttonDefaultPositive).performClick()
        // Robolectric does not launch started activities itself. So the intent the prompt started
        // is taken from the shadow and driven through setup by hand.
        Robolectric.buildActivity(OAuthLoginActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        await { signedIn != null }
        println("signed in: $signedIn, member nickname: ${LoungeDialogs.currentUser?.nickname}")
        val joined = result(ApiClientFactory.get().createService(GameApi, ApiConfig.DEFAULT).postLoungeMe("L1"))
        println("joined ${joined.loungeName}: ${joined.joined}")

        // The board list and a confirm dialog.
        val boards = result(BoardApi().getBoards(activity))
        println("boards: ${boards.boards.map { "${it.boardId} ${it.boardName} writable=${it.writable}" }}")
        // Shows the board names as normal list items, then closes the dialog again through its
        // title close button.
        val list = DialogUtils.showListDialog(activity, "Boards",
            boards.boards.map { ListItem(ListItem.ItemType.NORMAL, it.boardName) }, "Free", {}, null)
        idle()
        list.findViewById<View>(R.id.title_close).performClick()
        idle()

        // Board 1's feeds bound to the SDK's adapter; a tap opens the feed and logs the click.
        val feeds = result(ApiClientFactory.get().createService(LoungeApi, ApiConfig.DEFAULT)
            .getLoungeFeeds("L1", 1, "NEW", mapOf("offset" to "0", "limit" to "10")))
        // Rows are created and bound by hand with a bare FrameLayout as parent, since no
        // RecyclerView lays them out.
        val adapter = FeedListAdapter().apply { this.feeds.addAll(feeds.content) }
        val rows = (0 until adapter.itemCount).map { i ->
            adapter.onCreateViewHolder(FrameLayout(activity), adapter.getItemViewType(i)).also { adapter.onBindViewHolder(it, i) }.itemView
        }
        // paging may be null, in which case the total prints as null.
        println("feed rows: ${rows.map { it.findViewById<TextView>(R.id.nng_title_text).text }}, total ${feeds.paging?.totalCount}")
        rows[0].performClick()
        // Idle lets the tap's posted work open the feed dialog, so the dismiss below has something
        // to close.
        idle()
        LoungeDialogs.dismissDialog(true)
        idle()

        // Events: a collected one (kept in the DB for the collect job, as is sdk_init) and a direct one.
        Analytics.logEvent(SceneEvent.WRITE)
        Analytics.sendClickEvent(ClickEvent.WRITE_POST, mapOf("lounge_id" to "L1"))

        // A post with a photo through the posting service.
        val file = File(app.cacheDir, "shot.png").also { ImageIO.write(BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", it) }
        // Set only from a DONE broadcast; other posting event types leave it null.
        var done: PostingRecord? = null
        // Registered before the service starts so the DONE broadcast cannot be missed.
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // A broadcast without broadType reads as 0.
                if (intent.getIntExtra("broadType", 0) == PostingEvent.EventType.DONE)
                    done = intent.getParcelableExtra("postingData", PostingRecord::class.java)
            }
        }, IntentFilter("navergame.sdk.posting.event"), Context.RECEIVER_NOT_EXPORTED)
        // Creates the posting service and delivers one start command (start id 1) carrying a
        // record for board 1 of L1, the 4x3 PNG and action 1. The outcome arrives through the
        // broadcast above.
        val service = Robolectric.buildService(NNGStepwiseTaskService::class.java, Intent(app, NNGStepwiseTaskService::class.java)
            .putExtra("PARAM_STEP_DATA", PostingRecord("L1", 1, "My clear time", "Stage 3 in 2:41", listOf(Uri.fromFile(file))))
            .putExtra("PARAM_POSTING_SERVICE_ACTION", 1)).create().startCommand(0, 1).get()
        await { done != null }
        // Reads the stored feed back from the server state by the id in the DONE record.
        val written = nng.state.feed(done!!.feedId.toInt())
        println("new feed id: ${done!!.feedId}, server holds \"${written.title}\" with ${written.imageUrls}")
        // The !! asserts a dialog was returned, and idle lets it show before its positive button
        // is clicked.
        DialogUtils.showConfirmDialog(activity, "Posted", "Feed ${done!!.feedId}", null)!!
            .also { idle() }.findViewById<TextView>(R.id.buttonDefaultPositive).performClick()
        // Stops the service's executor and handler looper so their threads do not outlive the run.
        service.executor.shutdownNow()
        service.handler.looper.quit()

        // The banners in PopupActivity (closing it leaves no current activity).
        activity.startActivity(Intent(activity, PopupActivity::class.java).putExtra("TYPE", "banner"))
        // As with the login screen, the started intent is taken from the shadow and run through
        // setup by hand.
        val popup = Robolectric.buildActivity(PopupActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        // The banner page loads its banners asynchronously, so the run waits until items fills.
        val banners = popup.get().contentView.getChildAt(0) as BannerFragment
        await { banners.items.isNotEmpty() }
        println("banners: ${banners.items.map { "${it.feedId} ${it.title}" }}")
        popup.get().closeButton.performClick()
        // Finishes the popup's lifecycle before the next board call.
        popup.pause().stop().destroy()
        println("boards with no SDK screen open: ${result(BoardApi().getBoards(activity)).boards.map { it.boardName }}")

        // Blocking on an empty task lets sends queued ahead of it on the executor be taken up
        // before the server's logs are read.
        JackpotLogSendManager.executor.submit {}.get()
        // An empty apiMode matches JackpotLogSender's default path. Each log's events array is
        // flattened into its event names.
        val received = nng.state.jackpotLogs("").flatMap { it.getAsJsonArray("events").map { e -> e.asJsonObject["event_name"].asString } }
        println("jackpot logs the server received: $received")

        // The io.selvedex start and an event flush.
        ServerUrls.pointAt(selvedex.base())
        CoreWrapper.startController(app)
        CoreWrapper.initialize(app, "appkey1", "secret1")
        CoreWrapper.event("feed_posted", JSONObject().put("feed_id", done!!.feedId))
        var flushed: Boolean? = null
        // flushed stays null until the callback reports success or failure.
        CoreWrapper.flushAllEvents { flushed = it.isSuccess }
        await { flushed != null }
        println("selvedex flush: $flushed, events kept: ${selvedex.events().map { "${it.optString("category")}/${it.optString("name")}" }}")
        // Shuts down in reverse order of start.
        CoreWrapper.stopController()
        selvedex.stop()
        nng.shutdown()
    }
}
