/*
 * Runs the jackpot log pipeline against a local NngServer. Events logged through Analytics are
 * either stored in JackpotDatabase or sent directly, depending on the JackpotMode and the event
 * kind. A scheduled job service sends the stored rows, and the server's answer codes drive
 * resends. setUp points the API servers at the fake server, resets the mode, collect count,
 * executor and database, and installs one sender. drain waits for both executors so every
 * assertion sees finished work, and runJob starts the collect job with hand-built JobParameters.
 */
package app.jackpot

import android.app.Application
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Context
import app.config.JackpotMode
import app.jackpot.model.JackpotDatabase
import app.jackpot.model.JackpotLogSaveTask
import app.tracking.Analytics
import app.tracking.ClickEvent
import app.tracking.SceneEvent
import com.google.gson.JsonObject
import com.navercorp.nng.android.core.jackpot.JackpotLogCollectJobService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import nng.api.ApiServer
import nng.server.NngServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class JackpotLogTest {
    private lateinit var server: NngServer
    private lateinit var app: Application
    private lateinit var sender: JackpotLogSender

    @Before
    fun setUp() {
        server = NngServer.start().pointApiServers()
        app = RuntimeEnvironment.getApplication()
        JackpotMode.current = JackpotMode.DEFAULT
        // collectCount starts at 0 so the scheduling threshold in the first test counts only this
        // test's events.
        JackpotLogSendManager.collectCount = 0
        // A new single-thread executor per test means drain waits on this test's tasks only.
        JackpotLogSendManager.executor = Executors.newSingleThreadExecutor()
        JackpotDatabase.reset()
        sender = JackpotLogSender(app)
        JackpotLogSendManager.jackpotLogSender = sender
    }

    @After
    fun tearDown() {
        server.shutdown()
    }

    /**
     * An empty task's future completes only after every task queued before it has run, given one
     * thread per executor. The manager's executor is drained first, then the save executor. If
     * anything is stuck for 20 seconds, get throws a TimeoutException and the test fails.
     */
    private fun drain() {
        JackpotLogSendManager.executor.submit {}.get(20, TimeUnit.SECONDS)
        JackpotLogSaveTask.executor.submit {}.get(20, TimeUnit.SECONDS)
    }

    private fun db() = JackpotDatabase.getInstance(app)

    private fun scheduler() = app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler

    /**
     * Starts JackpotLogCollectJobService as the scheduler would, then drains so the send has
     * finished when the service is returned for its finished state to be checked.
     */
    private fun runJob(): JackpotLogCollectJobService {
        val service = Robolectric.setupService(JackpotLogCollectJobService::class.java)
        // JobParameters has no public constructor: build it with empty values, then set the job id.
        val ctor = JobParameters::class.java.declaredConstructors.maxByOrNull { it.parameterCount }!!
        ctor.isAccessible = true
        // Every constructor argument gets a default from defaultOf; the widest constructor is
        // picked.
        val params = ctor.newInstance(*ctor.parameterTypes.map { defaultOf(it) }.toTypedArray()) as JobParameters
        // 2001 is the id the first test expects on the scheduled job.
        ReflectionHelpers.setField(params, "jobId", 2001)
        // onStartJob returning true means the job continues in the background, which drain then
        // waits for.
        assertTrue(service.onStartJob(params))
        drain()
        return service
    }

    /**
     * Primitive parameters cannot take null, so int gets 0, long gets 0L and boolean gets false;
     * every other type gets null.
     */
    private fun defaultOf(type: Class<*>): Any? = when (type) {
        Int::class.javaPrimitiveType, Long::class.javaPrimitiveType -> if (type == Int::class.javaPrimitiveType) 0 else 0L
        Boolean::class.javaPrimitiveType -> false
        else -> null
    }

    /**
     * Every body the fake server received at the jackpot endpoint, in arrival order.
     */
    private fun received(): List<JsonObject> = server.state.jackpotLogs("")

    @Test
    fun collectedSceneEventsAreStoredAndTheJobSendsThem() {
        // In DEFAULT mode, scene events are stored, not sent: six rows exist and no job is pending
        // yet.
        repeat(6) { Analytics.logEvent(SceneEvent.BOARD_LIST) }
        drain()
        assertEquals(6, db().count())
        assertTrue(scheduler().allPendingJobs.isEmpty())
        Analytics.logEvent(SceneEvent.BOARD_LIST)
        drain()
        assertEquals(7, db().count())
        // The seventh stored event schedules exactly one job, on any network, targeting the
        // collect job service.
        val job = scheduler().allPendingJobs.single()
        assertEquals(2001, job.id)
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.networkType)
        assertEquals(JackpotLogCollectJobService::class.java.name, job.service.className)
        // Nothing has reached the server so far.
        assertEquals(0, server.web.requestCount)

        // A dead server: the rows stay and the job is not finished.
        ApiServer.JACKPOT.configure("localhost:1")
        // A new sender is built after the address change, and the original sender is put back
        // before the next run.
        JackpotLogSendManager.jackpotLogSender = JackpotLogSender(app)
        assertFalse(shadowOf(runJob()).isJobFinished)
        assertEquals(7, db().count())

        // Code 2 is answered by one resend; then all rows go in one body and the table empties.
        server.pointApiServers()
        JackpotLogSendManager.jackpotLogSender = sender
        // The first answer is code 2 and later answers succeed, so one send plus one resend makes
        // 2 requests.
        server.state.nextJackpotCodes(2)
        assertTrue(shadowOf(runJob()).isJobFinished)
        assertEquals(2, server.web.requestCount)
        assertEquals(0, db().count())
        val body = received().single()
        // The body's params carry the same device_id the sender holds in requestParams.
        assertEquals(sender.requestParams["device_id"], body.getAsJsonObject("params")["device_id"].asString)
        val events = body.getAsJsonArray("events")
        assertEquals(7, events.size())
        events.map { it.asJsonObject }.forEach {
            assertEquals("scene_enter", it["log_type"].asString)
            assertEquals("sdk_board_list", it["scene_name"].asString)
            assertEquals("sdk_board_list", it["event_name"].asString)
            // event_time is sent as a string of digits only.
            assertTrue(it["event_time"].asString.all(Char::isDigit))
        }

        // An empty table sends nothing and finishes the job.
        assertTrue(shadowOf(runJob()).isJobFinished)
        // The request count stays at 2, so the empty run made no request.
        assertEquals(2, server.web.requestCount)
    }

    @Test
    fun directClickEventIsSentWithExtrasAndResentOnce() {
        // Click events are sent at once rather than stored.
        Analytics.sendClickEvent(ClickEvent.ARTICLE_LIST_DETAIL, mapOf("lounge_id" to "L1", "feed_id" to 42L))
        drain()
        val event = received().single().getAsJsonArray("events").single().asJsonObject
        assertEquals("click", event["log_type"].asString)
        assertEquals("sdk_article_list", event["scene_name"].asString)
        assertEquals("sdk_article_list_detail", event["event_name"].asString)
        assertEquals("L1", event.getAsJsonObject("extra")["lounge_id"].asString)
        // The Long 42 arrives as the string "42".
        assertEquals("42", event.getAsJsonObject("extra")["feed_id"].asString)

        // Code 2 twice: resent once, then dropped; code 2 once: resent and stored.
        server.state.nextJackpotCodes(2, 2, 2)
        Analytics.sendClickEvent(ClickEvent.SCREENSHOT_WRITE)
        Analytics.sendClickEvent(ClickEvent.SCREENSHOT_WRITE)
        drain()
        assertEquals(5, server.web.requestCount)
        assertEquals(2, received().size)
        // With no extras map, the event has no extra key at all.
        assertFalse(received()[1].getAsJsonArray("events")[0].asJsonObject.has("extra"))
        // The dropped event is not saved either.
        assertEquals(0, db().count())
    }

    @Test
    fun directEventThatCannotBeSentIsSaved() {
        ApiServer.JACKPOT.configure("localhost:1")
        JackpotLogSendManager.jackpotLogSender = JackpotLogSender(app)
        Analytics.sendClickEvent(ClickEvent.ARTICLE_LIST_DETAIL, mapOf("lounge_id" to "L1", "feed_id" to 42L))
        drain()
        // A click that fails to send ends up as one stored row.
        val saved = db().selectSendingLogs().single()
        // Numbers keep their type through the DB.
        assertTrue(saved["event_time"] is Long)
        assertEquals(mapOf("lounge_id" to "L1", "feed_id" to 42L), saved["extra"])
        // Rows stored while a send is in flight survive its delete.
        Analytics.logEvent(SceneEvent.WRITE)
        drain()
        // The delete removes only the 1 row selected as sending, so the WRITE row stored
        // afterwards keeps the count at 1.
        assertEquals(1, db().deleteSendingLogs())
        assertEquals(1, db().count())
    }

    @Test
    fun otherModeSendsCollectedEventsDirectly() {
        // In DIRECT mode, a scene event is sent at once and nothing is stored.
        JackpotMode.current = JackpotMode.DIRECT
        Analytics.logEvent(SceneEvent.WRITE)
        drain()
        assertEquals("sdk_write", received().single().getAsJsonArray("events")[0].asJsonObject["scene_name"].asString)
        assertEquals(0, db().count())
    }
}
