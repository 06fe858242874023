package app.jackpot.model

import app.config.client.log.Logger
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Stores one event map in the DB off the caller's thread.
 */
class JackpotLogSaveTask(val db: JackpotDatabase, val events: Map<String, Any>) {

    fun execute() {
        executor.execute {
            try {
                db.insert(events)
            } catch (e: Exception) {
                logger.error(e)
            }
        }
    }

    companion object {
        private val logger = Logger.create("JackpotLogSaveTask")
        /** All inserts share one thread, so rows keep the order of the flushes. */
        internal val executor: ExecutorService = Executors.newSingleThreadExecutor()
    }
}
