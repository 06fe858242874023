/*
 * Runs NNGStepwiseTaskService against a local NngServer and checks the broadcasts it sends while
 * posting a record: a photo-upload step, a feed-writing API step, cancel, errors and repeated
 * starts. Each test signs in and makes the token a member of lounge L1, which has one board. It
 * also registers a receiver for the posting-event action. send passes a record through a Parcel
 * into startCommand, and await idles the main looper until a broadcast of the wanted type arrives.
 * Two tests lock the server state to keep a post running while they send a second command.
 */
package com.navercorp.nng.android.sdk.upload

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.os.Parcel
import app.lounge.ui.LoungeDialogs
import app.naverlogin.auth.AfterLoginProcessor
import app.naverlogin.auth.NaverLoginHelper
import com.nhn.android.naverlogin.OAuthLogin
import java.awt.image.BufferedImage
import java.io.File
import java.io.FilterInputStream
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import lib.base.common.sdk.posting.upload.PostingEvent.EventType.CANCEL
import lib.base.common.sdk.posting.upload.PostingEvent.EventType.DONE
import lib.base.common.sdk.posting.upload.PostingEvent.EventType.ERROR
import lib.base.common.sdk.posting.upload.PostingEvent.EventType.GOING
import lib.base.common.sdk.posting.upload.model.PostingRecord
import lib.base.common.sdk.posting.upload.model.UploadStep.API_CALL
import lib.base.common.sdk.posting.upload.model.UploadStep.PHOTO_UPLOAD
import nng.core.LoungeInfo
import nng.server.NngServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class PostingServiceTest {
    private lateinit var app: Application
    private lateinit var server: NngServer
    private lateinit var controller: ServiceController<NNGStepwiseTaskService>
    private val state get() = server.state
    private val service get() = controller.get()
    private val events = ArrayList<Intent>()
    /**
     * Incremented on every startCommand, so each start gets its own id.
     */
    private var startId = 0

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        server = NngServer.start().pointApiServers()
        LoungeInfo.instance = LoungeInfo(app, "L1", state.clientId, state.clientSecret, "1.0")
        // Cleared so the sign-in helper is built afresh for each test.
        NaverLoginHelper.instance = null
        state.addLounge("L1", "Lounge one", "G1")
        state.addBoard("L1", 1, "Free", false, true)
        // Signed in through the sign-in stand-in, as the app's user; no SDK screen is current.
        NaverLoginHelper.initializeOnMainThread(app, "cid", "csec", object : AfterLoginProcessor {
            override fun process(done: () -> Unit) = done()
            override fun onLogout() {}
        }, null)
        // Idled so that work the sign-in setup posted to the main looper has run before tokens are
        // issued.
        idle()
        OAuthLogin.getInstance().issueTokens(app)
        LoungeDialogs.currentActivity = null
        // The issued access token is what the server checks for membership in L1.
        state.addMember("L1", OAuthLogin.getInstance().getAccessToken(app))
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { events.add(intent) }
        }, IntentFilter("navergame.sdk.posting.event"), Context.RECEIVER_NOT_EXPORTED)
        // Only create() is called here; each send below delivers a start command to this same
        // service instance.
        controller = Robolectric.buildService(NNGStepwiseTaskService::class.java).create()
    }

    @After
    fun tearDown() {
        // The executor and the service's looper are stopped so that no background step runs on
        // into the next test.
        service.executor.shutdownNow()
        service.handler.looper.quit()
        LoungeDialogs.currentActivity = null
        server.shutdown()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun send(record: PostingRecord, action: Int = 1) {
        // action defaults to 1. The cancel test passes 2 together with a record taken from a GOING
        // event.
        controller.withIntent(Intent(app, NNGStepwiseTaskService::class.java)
            .putExtra("PARAM_STEP_DATA", parcelled(record)).putExtra("PARAM_POSTING_SERVICE_ACTION", action)).startCommand(0, ++startId)
    }

    private fun types() = events.map { it.getIntExtra("broadType", 0) }

    /** Idles the main looper until the app has received an event of this type; returns its record. */
    private fun await(type: Int): PostingRecord {
        val end = System.currentTimeMillis() + 10_000
        // Stops at the deadline without failing. If the type never arrived, events.first below
        // then throws NoSuchElementException.
        while (type !in types() && System.currentTimeMillis() < end) {
            Thread.sleep(5)
            idle()
        }
        val event = events.first { it.getIntExtra("broadType", 0) == type }
        // Parcelled again, as the app would read it from the broadcast.
        return parcelled(event.getParcelableExtra("postingData", PostingRecord::class.java)!!)
    }

    /** Passes the record through a Parcel, as the binder does between the app and the service. */
    private fun parcelled(record: PostingRecord): PostingRecord {
        val parcel = Parcel.obtain()
        try {
            parcel.writeParcelable(record, 0)
            parcel.setDataPosition(0)
            return parcel.readParcelable(javaClass.classLoader, PostingRecord::class.java)!!
        } finally {
            parcel.recycle()
        }
    }

    private fun photo(name: String): Uri {
        val file = File(app.cacheDir, name)
        // A real 3x2 PNG, so the upload step has an image to read.
        ImageIO.write(BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", file)
        return Uri.fromFile(file)
    }

    @Test
    fun postWithTwoPhotosUploadsThemThenWritesTheFeed() {
        // Each photo stream that the upload opens is closed again.
        var open = 0
        val b = photo("b.png")
        shadowOf(app.contentResolver).registerInputStreamSupplier(b) {
            open++
            object : FilterInputStream(File(b.path!!).inputStream()) { override fun close() { open--; super.close() } }
        }
        send(PostingRecord("L1", 1, "Hello", "Two photos", listOf(photo("a.png"), b)))
        val done = await(DONE)
        assertEquals(0, open)

        // One GOING for the photo step and one for the API step, then DONE.
        assertEquals(listOf(GOING, GOING, DONE), types())
        assertEquals(2, state.photos().size)
        val feed = state.feeds().single()
        assertEquals(listOf(1, "Hello", "Two photos"), listOf(feed.boardId, feed.title, feed.contents))
        // The feed refers to exactly the uploaded photo URLs, in upload order. The DONE record
        // carries them along with the server's feed ids.
        assertEquals(state.photos().map { it.url }, feed.imageUrls)
        assertEquals(feed.imageUrls, done.uploadedPhotoUrls)
        assertEquals(feed.feedId.toLong(), done.feedId)
        assertEquals(feed.tempFeedId, done.tempFeedId)
        // Finished records are removed from the service's tasks.
        assertTrue(service.tasks.isEmpty())
    }

    @Test
    fun postWithoutPhotosSkipsThePhotoStep() {
        send(PostingRecord("L1", 1, "Text", "Only text", emptyList()))
        val done = await(DONE)

        assertEquals(listOf(GOING, DONE), types())
        assertTrue(state.photos().isEmpty())
        assertEquals(state.feeds().single().feedId.toLong(), done.feedId)
    }

    @Test
    fun stepListsThatEndEarlyOrAreEmptyFinishTheRecord() {
        // A step list without a final done step still ends in DONE and writes the feed. An empty
        // list gives DONE alone and writes nothing, leaving one feed in total.
        send(PostingRecord("L1", 1, "Short", "No done step", emptyList()).apply { steps = arrayListOf(PHOTO_UPLOAD, API_CALL) })
        await(DONE)
        events.clear()
        send(PostingRecord("L1", 1, "Empty", "No steps", emptyList()).apply { steps = arrayListOf() })
        await(DONE)
        assertEquals(listOf(DONE), types())
        assertEquals(1, state.feeds().size)
    }

    @Test
    fun serverRefusalGivesErrorWithItsMessageAndNoFeed() {
        state.addLounge("L2", "Lounge two", "G2")
        state.addBoard("L2", 1, "Free", false, true)
        // The user is not a member of L2, so the API step fails and the server's message comes
        // back as errorMessage.
        send(PostingRecord("L2", 1, "Title", "Not a member", emptyList()))
        await(ERROR)
        assertEquals("not a member of L2", events.last().getStringExtra("errorMessage"))

        events.clear()
        // A restriction on L1 lets the photo upload through but refuses the feed, after both GOING
        // events.
        state.restrict("L1", OAuthLogin.getInstance().getAccessToken(app), "2099-01-01T00:00:00")
        send(PostingRecord("L1", 1, "Title", "Restricted", listOf(photo("a.png"))))
        await(ERROR)
        assertEquals(listOf(GOING, GOING, ERROR), types())
        assertEquals("activity restricted until 2099-01-01T00:00:00", events.last().getStringExtra("errorMessage"))
        assertTrue(state.feeds().isEmpty())
        assertTrue(service.tasks.isEmpty())
    }

    @Test
    fun cancelOfARunningPostStopsItForGood() {
        // While the test holds the server's state, the photo upload cannot be answered.
        synchronized(state) {
            send(PostingRecord("L1", 1, "Title", "Cancelled", listOf(photo("a.png"))))
            // The record from the first GOING event is sent back with action 2 while the upload is
            // held.
            send(await(GOING), 2)
            await(CANCEL)
        }
        // Draining the executor and both loopers lets any queued step run, so the checks below
        // show the cancel lasted: no later GOING, DONE or feed.
        service.executor.shutdown()
        assertTrue(service.executor.awaitTermination(10, TimeUnit.SECONDS))
        shadowOf(service.handler.looper).idle()
        idle()

        assertEquals(listOf(GOING, CANCEL), types())
        assertTrue(state.feeds().isEmpty())
        assertTrue(service.tasks.isEmpty())
    }

    @Test
    fun secondStartOfARunningRecordIsDropped() {
        synchronized(state) {
            send(PostingRecord("L1", 1, "Title", "Once", emptyList()))
            // The same record is started again while its first run is held. Idling handles that
            // second start before the server is released.
            send(await(GOING))
            idle()
        }
        await(DONE)

        // Only one run took place: one GOING, one DONE, one feed.
        assertEquals(listOf(GOING, DONE), types())
        assertEquals(1, state.feeds().size)
    }
}
