/*
 * Sends, as one batch request through JackpotApi, the log rows that
 * JackpotDatabase.selectSendingLogs returns, then reports jobId to the listener. An empty batch
 * calls onValue at once. A response is handled by the success callback, which either sends again
 * or deletes the sending rows before calling onValue. The error callback only logs, so the rows
 * stay in the database.
 */
package app.jackpot

import app.config.client.log.Logger
import app.jackpot.model.JackpotDatabase
import com.navercorp.nng.android.core.api.entity.JackpotResponse

/**
 * 오프라인 상태 동작을 위한 Task 객체
 */
class CollectSendTask : Runnable {
    private val logger = Logger.create("JackpotLogCollectSendTask")
    private val listener: JackpotLogSendListener
    private val jobId: Long
    private val jackpotLogSender: JackpotApi

    constructor(jobId: Long, jackpotLogSender: JackpotApi, jackpotLogSendListener: JackpotLogSendListener) {
        this.jobId = jobId
        this.jackpotLogSender = jackpotLogSender
        this.listener = jackpotLogSendListener
    }

    /**
     * Caps resends at one per cycle and is reset after deletion. For example, codes 3 then 3 lead
     * to one resend, then deletion after the second reply.
     */
    private var retryCount = 0

    private fun send() {
        // DB에 있는 전체 데이터 가져온다.
        val db = JackpotDatabase.getInstance(jackpotLogSender.context)
        // A retry calls send() again, so this query runs again and picks up the rows present at
        // that moment.
        val jackpotLogList = db.selectSendingLogs()
        if (jackpotLogList.isEmpty()) {
            logger.info("JackpotLog Size = 0")
            listener.onValue(jobId)
            return
        }
        jackpotLogSender.requestJackpotList(
                jackpotLogList,
                { response: JackpotResponse ->
                    // 응답 코드가 2 이상이면 저장된 로그 지우지 않고 1회 재전송.
                    if (response.code >= 2 && retryCount < 1) {
                        logger.warn("Jackpot retry::%s(%s):%s", jackpotLogSender.requestParams["device_id"]
                                ?: "Unknown", response.code, response.message)
                        retryCount++
                        send()
                    } else {
                        JackpotDatabase.getInstance(jackpotLogSender.context).deleteSendingLogs()
                        retryCount = 0
                        listener.onValue(jobId)
                    }
                },
                { throwable: Throwable ->
                    // 에러 발생 시 로그 지우지 않고 다음 재전송 기회에 전송.
                    logger.warn("Jackpot onError:%s(%s)", jackpotLogSender.requestParams["device_id"]
                            ?: "Unknown", throwable.message)
                }
        )
    }

    override fun run() {
        send()
    }
}
