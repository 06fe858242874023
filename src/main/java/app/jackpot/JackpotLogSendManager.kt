package app.jackpot

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import app.config.client.log.Logger
import app.jackpot.model.JackpotDatabase
import app.jackpot.model.JackpotLogSaveTask
import com.navercorp.nng.android.core.jackpot.JackpotLogCollectJobService
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * JackpotLog SendTask 를 구성
 */
internal object JackpotLogSendManager {
    /**
     * This must be set before any flush or sendLogs; reading it earlier throws.
     */
    lateinit var jackpotLogSender: JackpotApi
    fun isReady() = ::jackpotLogSender.isInitialized
    val logger = Logger.create("JackpotLogSendManager")
    /**
     * All direct sends share this single thread, so they run in submission order. It is a var so
     * JackpotLogger can replace a shut-down executor.
     */
    var executor: ExecutorService = Executors.newSingleThreadExecutor()
    var failureCount: Long = 0

    /**
     * 로그를 DB에 저장한다. The collect job is scheduled so the saved logs are sent later.
     */
    fun sendLogs(events: Map<String, Any>) {
        val db = JackpotDatabase.getInstance(jackpotLogSender.context)
        val task = JackpotLogSaveTask(db, events)
        task.execute()
        scheduleCollectJob(jackpotLogSender.context)
    }

    /**
     * Schedules the job that sends the logs stored in the DB.
     */
    fun scheduleCollectJob(context: Context) {
        try {
            val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            val jobService = ComponentName(context, JackpotLogCollectJobService::class.java)
            // The job id is fixed, so scheduling again replaces any
            // pending job with that id. The job only needs some network
            // connection.
            jobScheduler.schedule(JobInfo.Builder(2001, jobService)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .build())
        } catch (e: Throwable) {
            logger.error(e)
        }
    }
}
