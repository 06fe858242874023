/*
 * Prepares a Robolectric host activity for UI tests and resets the shared dialog state in
 * LoungeDialogs. It points every ApiServer at one host and port, and swaps the jackpot log sender
 * for one that records each event map and answers it at once. setUp must run first. events() waits
 * for the sender's executor to drain before copying what was recorded, and await() polls a
 * condition while running the main looper.
 */
package app.ui

import android.app.Activity
import android.os.Handler
import android.os.Looper
import app.config.JackpotMode
import app.jackpot.JackpotApi
import app.jackpot.JackpotLogSendManager
import app.lounge.ui.LoungeDialogs
import com.navercorp.nng.android.core.api.entity.JackpotResponse
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import nng.api.ApiServer
import nng.core.LoungeInfo
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The UI tests' set-up: a host activity, the SDK's UI state reset, events recorded. */
object UiTest {
    /**
     * Written by whichever thread calls the sender and read by the test thread, so a copy-on-write
     * list is used.
     */
    private val events = CopyOnWriteArrayList<Map<String, Any>>()

    /**
     * Every ApiServer is configured with hostPort, so a test that runs a local server passes that
     * server's address here.
     */
    fun setUp(hostPort: String = "localhost:1"): Activity {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        LoungeDialogs.apply {
            uiHandler = Handler(Looper.getMainLooper())
            ready = true
            currentActivity = activity
            currentDialog = null
            callbackListener = null
            currentUser = null
            inProgress = false
        }
        LoungeInfo.instance = LoungeInfo(activity, "L1", "test-client-id", "test-client-secret", "1.0")
        ApiServer.values().forEach { it.configure(hostPort) }
        // Events are sent at once to a sender that keeps them.
        events.clear()
        JackpotMode.current = JackpotMode.DIRECT
        // A fresh single-thread executor on each setUp lets events() drain it by submitting an
        // empty task. Once that task has run, every send queued before it has finished.
        JackpotLogSendManager.executor = Executors.newSingleThreadExecutor()
        JackpotLogSendManager.jackpotLogSender = object : JackpotApi {
            override fun getContext() = activity.applicationContext
            override fun getRequestParams(): Map<String, Any> = emptyMap()
            override fun requestJackpot(data: Map<String, Any>, handler: (JackpotResponse) -> Unit, onError: (Throwable) -> Unit) {
                events.add(data)
                // Answers through the success handler straight away, with no network call, so the
                // caller's success path runs.
                handler(JackpotResponse(1))
            }
            override fun requestJackpotList(maps: List<Map<String, Any>>, handler: (JackpotResponse) -> Unit, onError: (Throwable) -> Unit) =
                maps.forEach { requestJackpot(it, handler, onError) }
        }
        return activity
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun events(): List<Map<String, Any>> {
        // Blocks for at most 10 seconds. On a timeout, get throws instead of returning a partial
        // list.
        JackpotLogSendManager.executor.submit {}.get(10, TimeUnit.SECONDS)
        return events.toList()
    }

    fun eventNames(): List<Any?> = events().map { it["event_name"] }

    /** Runs the main looper until the condition holds. */
    fun await(condition: () -> Boolean) {
        // The deadline is checked only after the condition fails, so a condition that is already
        // true returns without idling. Each loop sleeps 20 ms and then runs the tasks queued on
        // the main looper.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            idle()
        }
    }
}
