package com.navercorp.nng.android.core.jackpot

import android.app.job.JobParameters
import android.app.job.JobService
import app.jackpot.CollectSendTask
import app.jackpot.JackpotLogSendManager
import app.jackpot.JackpotLogSendListener
import java.util.concurrent.Executors

/**
 * DB에 적재된 Jackpot 로그를 전송하는 JOB (job id 2001, scheduled by JackpotLogSendManager).
 */
class JackpotLogCollectJobService : JobService() {

    override fun onStartJob(params: JobParameters): Boolean {
        if (!JackpotLogSendManager.isReady()) {
            return false
        }
        // The send blocks, so it runs on the send executor, not on the main thread.
        if (JackpotLogSendManager.executor.isShutdown || JackpotLogSendManager.executor.isTerminated) {
            JackpotLogSendManager.executor = Executors.newSingleThreadExecutor()
        }
        JackpotLogSendManager.executor.submit(CollectSendTask(params.jobId.toLong(), JackpotLogSendManager.jackpotLogSender,
                JackpotLogSendListener { jobFinished(params, false) }))
        return true
    }

    /** A send stopped before it finished keeps its rows, and the job runs again. */
    override fun onStopJob(params: JobParameters): Boolean = true
}
