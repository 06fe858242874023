package app.jackpot

import android.content.Context
import android.os.Build
import app.config.ApiConfig
import com.navercorp.nng.android.core.api.entity.JackpotBody
import com.navercorp.nng.android.core.api.entity.JackpotResponse
import java.util.UUID
import nng.api.service.JackpotApi as JackpotEndpoint
import service.factory.ApiClientFactory

/**
 * Jackpot 로그 전송. Posts the events with the request params to /jackpotlog{apiMode}/v1/logs on
 * the JACKPOT server, synchronously on the caller's thread (the send executor or the collect job).
 * Exactly one of handler / onError runs for each request.
 */
class JackpotLogSender @JvmOverloads constructor(
        context: Context,
        private val apiMode: String = "",
        private val requestParams: Map<String, Any> = defaultRequestParams(context)
) : JackpotApi {
    private val appContext: Context = context.applicationContext
    private val service: JackpotEndpoint.JackpotLogService by lazy {
        ApiClientFactory.holder.getInstance().createService(JackpotEndpoint, ApiConfig.DEFAULT)
    }

    override fun getContext(): Context = appContext

    override fun getRequestParams(): Map<String, Any> = requestParams

    override fun requestJackpot(data: Map<String, Any>, handler: (JackpotResponse) -> Unit, onError: (Throwable) -> Unit) =
            requestJackpotList(listOf(data), handler, onError)

    override fun requestJackpotList(maps: List<Map<String, Any>>, handler: (JackpotResponse) -> Unit, onError: (Throwable) -> Unit) {
        val response = try {
            service.postJackpotLog(apiMode, JackpotBody(requestParams, maps)).execute()
                    ?: throw IllegalStateException("Empty jackpot response")
        } catch (t: Throwable) {
            onError(t)
            return
        }
        // Outside the try: a resend or a failure inside handler must not reach onError.
        handler(response)
    }

    companion object {
        private const val PREFS = "jackpot_log"
        private const val KEY_DEVICE_ID = "device_id"

        /** device_id (kept for the installation), os, os_version and app_package. */
        @JvmStatic
        fun defaultRequestParams(context: Context): Map<String, Any> {
            val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val deviceId = prefs.getString(KEY_DEVICE_ID, null)
                    ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_DEVICE_ID, it).apply() }
            return linkedMapOf(
                    "device_id" to deviceId,
                    "os" to "android",
                    "os_version" to Build.VERSION.RELEASE,
                    "app_package" to context.packageName)
        }
    }
}
