package app.jackpot

import app.config.client.log.Logger
import app.jackpot.model.JackpotDatabase
import app.jackpot.model.JackpotLogSaveTask
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * JackpotLog SendTask 를 구성
 */
internal object JackpotLogSendManager {
    /**
     * This must be set before any flush or saveLogs; reading it earlier throws.
     */
    lateinit var jackpotLogSender: JackpotApi
    fun isReady() = ::jackpotLogSender.isInitialized
    val logger = Logger.create("JackpotLogSendManager")
    /**
     * All direct sends share this single thread, so they run in submission order. It is a var so
     * JackpotLogger can replace a shut-down executor.
     */
    var executor: ExecutorService = Executors.newSingleThreadExecutor()
    var collectCount: Long = 0

    /**
     * 로그를 DB에 저장한다.
     */
    fun saveLogs(events: Map<String, Any>) {
        val db = JackpotDatabase.getInstance(jackpotLogSender.context)
        val task = JackpotLogSaveTask(db, events)
        task.execute()
    }
}
