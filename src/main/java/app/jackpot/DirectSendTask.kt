/*
 * Sends one event map as a single request through JackpotApi on whatever thread runs the task. A
 * response code of 2 triggers one resend. A failure callback passes the same map to
 * JackpotLogSendManager.saveLogs, which stores it in the database for later sending.
 */
package app.jackpot

import app.config.client.log.Logger
import com.navercorp.nng.android.core.api.entity.JackpotResponse

class DirectSendTask internal constructor(private val events: Map<String, Any>,
                                          private val jackpotLogSender: JackpotApi) : Runnable {
    private val logger = Logger.create("JackpotLogDirectSendTask")

    private var retryCount = 0
    private fun send() {
        logger.info("send call start")

        jackpotLogSender.requestJackpot(events,
                { response: JackpotResponse ->
                    when (response.code) {
                        1 -> return@requestJackpot
                        2 -> {
                            if (retryCount < 1) {
                                logger.info("Jackpot retry::%s(%s):%s", jackpotLogSender.requestParams["device_id"] ?: "Unknown",
                                        response.code, response.message)
                                retryCount++
                                send()
                            }
                        }
                    }
                },
                { throwable: Throwable ->
                    logger.info("send call onErrors")
                    logger.info("Jackpot onError:JackpotLogDirectSendTask:%s(%s)::saveLogToDb", jackpotLogSender.requestParams["device_id"] ?: "Unknown",
                            throwable.message)
                    // 전송 실패한 로그는 DB에 저장
                    JackpotLogSendManager.saveLogs(events)
                })
    }
    override fun run() {
        send()
    }
}
