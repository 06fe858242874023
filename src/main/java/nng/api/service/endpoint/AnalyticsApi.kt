/*
 * Describes the HTTPS analytics endpoint on its own server, built the same way as the other
 * TypedRequest objects.
 */
package nng.api.service.endpoint

import app.config.ApiProtocol
import app.config.ServerSpec
import app.config.request.TypedRequest
import com.navercorp.nng.android.core.api.entity.JackpotBody
import nng.api.ApiCall
import nng.api.ApiServer
import retrofit2.http.Body
import retrofit2.http.POST

object AnalyticsApi : TypedRequest<AnalyticsApi.AnalyticsService> {

    override val protocol: ApiProtocol
        get() = ApiProtocol.HTTPS
    override val serverSpec: ServerSpec
        get() = ApiServer.NNG_ANALYTICS_API
    override val responseType: Class<AnalyticsService>
        get() = AnalyticsService::class.java

    interface AnalyticsService {
        /**
         * Sends the same JackpotBody type that JackpotApi posts. The Void result means no response
         * body is expected.
         */
        @POST("/g/v1/nng")
        fun postAnalytics(@Body body: JackpotBody?): ApiCall<Void>
    }
}
