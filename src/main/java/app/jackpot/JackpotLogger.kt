/*
 * Builds one event record in insertion-ordered maps, and on flush either stores it in the local
 * database or queues it on a single-thread executor for immediate sending. Storing happens only in
 * JackpotMode.DEFAULT with COLLECT on Lollipop or later; otherwise a non-empty record goes to a
 * DirectSendTask. Collect flushes also step a counter in JackpotLogSendManager that periodically
 * schedules a JobScheduler job for JackpotLogCollectJobService. Both paths read
 * JackpotLogSendManager.jackpotLogSender, so it must be set first; any Exception in the try is
 * logged, and finished is set either way.
 */
package app.jackpot

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.Build
import app.config.JackpotMode
import app.config.client.log.Logger
import app.jackpot.model.JackpotDatabase
import app.jackpot.model.JackpotLogSaveTask
import com.navercorp.nng.android.core.jackpot.JackpotLogCollectJobService
import java.util.LinkedHashMap
import java.util.concurrent.Executors

/**
 * 이벤트 로그를 모아서 전송 방식에 따라 DB에 적재하거나 즉시 전송한다.
 */
class JackpotLogger {
    enum class SendType {
        COLLECT, // 오프라인 로그를 DB로 적재한다.
        DIRECT // 로그를 즉시 전송한다.
    }
    interface JackpotConfig {
        val logType: LogType
        val eventName: String?
        val sceneName: String
    }
    @JvmField
    val events: MutableMap<String, Any> = LinkedHashMap()
    @JvmField
    val extras: MutableMap<String, Any> = LinkedHashMap()
    /**
     * Set true at the end of every flush, whether the record was stored, queued, skipped as empty,
     * or failed.
     */
    @JvmField
    var finished = false
    /**
     * Makes event_time and extra be stamped only on the first flush, so a repeated flush keeps the
     * original time.
     */
    private var eventTimeSet = false

    fun flush(sendType: SendType) {
        if (!eventTimeSet) {
            events["event_time"] = System.currentTimeMillis()
            // extra is attached only if extras has entries at the first flush. If extras was empty
            // then, entries added later are never attached.
            if (extras.isNotEmpty()) {
                events["extra"] = extras
            }
            eventTimeSet = true
        }
        try {
            // Empty events send nothing, but finished is still set below.
            if (events.isNotEmpty()) {
                when (JackpotMode.current) {

                    JackpotMode.DEFAULT -> {
                        // Both conditions must hold. On an API level below Lollipop, a COLLECT
                        // flush falls through to direct sending.
                        if (sendType == SendType.COLLECT && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            val db = JackpotDatabase.getInstance(JackpotLogSendManager.jackpotLogSender.context)
                            val task = JackpotLogSaveTask(db, events)
                            task.execute()

                            // 호출이 5회를 넘으면 백업 JOB 을 등록한다.
                            if (JackpotLogSendManager.collectCount > 5) {
                                // Starting from 0, flushes 1 to 6 raise the count to 6, and the
                                // 7th sees 6 > 5, resets it and schedules the job. So the job is
                                // scheduled on every 7th collect.
                                JackpotLogSendManager.collectCount = 0
                                try {
                                    val context = JackpotLogSendManager.jackpotLogSender.context
                                    val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
                                    val jobService = ComponentName(context, JackpotLogCollectJobService::class.java)
                                    // JobScheduler replaces a pending job with the same id, so the
                                    // fixed id 2001 keeps at most one such job queued.
                                    jobScheduler.schedule(JobInfo.Builder(2001, jobService)
                                            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                                            .build())
                                } catch (e: Throwable) {
                                    JackpotLogSendManager.logger.error(e)
                                }
                            } else {
                                JackpotLogSendManager.collectCount++
                            }

                        } else {
                            // 네트워크 로그
                            // 스레드가 죽었을때 쓰레드를 재생성 한다.
                            if (JackpotLogSendManager.executor.isShutdown || JackpotLogSendManager.executor.isTerminated) {
                                JackpotLogSendManager.executor = Executors.newSingleThreadExecutor()
                            }
                            val directTask = DirectSendTask(events, JackpotLogSendManager.jackpotLogSender)
                            JackpotLogSendManager.executor.submit(directTask)
                        }
                    }

                    else -> {
                        // 쓰레드가 죽었을때 쓰레드를 재생성 한다.
                        if (JackpotLogSendManager.executor.isShutdown || JackpotLogSendManager.executor.isTerminated) {
                            JackpotLogSendManager.executor = Executors.newSingleThreadExecutor()
                        }
                        val directTask = DirectSendTask(events, JackpotLogSendManager.jackpotLogSender)
                        JackpotLogSendManager.executor.submit(directTask)
                    }
                }
            }
        }
        catch (e: Exception) {
           JackpotLogSendManager.logger.error(e)
        }
        finished = true
    }

    companion object {
        val logger = Logger.create("JackpotLog")
    }

    /**
     * eventName holds the lowercase string that identifies each type.
     */
    enum class LogType(val eventName: String) {
        /**
         * 유저의 스크린 별 시청 시작 이벤트
         */
        SCENE_ENTER("scene_enter"),
        CLICK("click"),

        /**
         * 컨텐츠 노출 이벤트
         */
        EXPOSURE("exposure"),
        OCCUR("occur"),
        PERFORM("perform"),
        POSTBACK("postback"),
        SEARCH("search"),
        CREATE("create");
    }
}
