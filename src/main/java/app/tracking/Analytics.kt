package app.tracking

import app.jackpot.JackpotLogger

/**
 * 화면 진입 및 클릭 이벤트 로그.
 *
 * Each event carries the config's log type, scene name and event name.
 */
object Analytics {

    /** Collected: stored in the DB and sent later by the collect job (sent at once outside JackpotMode.DEFAULT). */
    fun logEvent(config: JackpotLogger.JackpotConfig) {
        newLogger(config).flush(JackpotLogger.SendType.COLLECT)
    }

    /** Sent at once, with the extras under "extra". */
    fun sendClickEvent(event: ClickEvent, extras: Map<String, Any>? = null) {
        val logger = newLogger(event)
        extras?.let { logger.extras.putAll(it) }
        logger.flush(JackpotLogger.SendType.DIRECT)
    }

    private fun newLogger(config: JackpotLogger.JackpotConfig): JackpotLogger {
        val logger = JackpotLogger()
        logger.events["log_type"] = config.logType.eventName
        logger.events["scene_name"] = config.sceneName
        logger.events["event_name"] = config.eventName ?: config.sceneName
        return logger
    }
}
