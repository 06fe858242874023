/*
 * Describes the HTTPS endpoint on the jackpot server that accepts log bodies. The protocol, server
 * and interface properties are what ApiClientFactory.createService receives when a TypedRequest
 * such as LoungeApi is passed in.
 */
package nng.api.service

import app.config.ApiProtocol
import app.config.ServerSpec
import app.config.request.TypedRequest
import com.navercorp.nng.android.core.api.entity.JackpotBody
import com.navercorp.nng.android.core.api.entity.JackpotResponse
import nng.api.ApiCall
import nng.api.ApiServer
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

object JackpotApi : TypedRequest<JackpotApi.JackpotLogService> {

    override val protocol: ApiProtocol
        get() = ApiProtocol.HTTPS
    override val serverSpec: ServerSpec
        get() = ApiServer.JACKPOT
    override val responseType: Class<JackpotLogService>
        get() = JackpotLogService::class.java

    interface JackpotLogService {
        /**
         * Because apiMode is encoded = true, Retrofit inserts it unescaped, so a value such as
         * "/x" yields the path /jackpotlog/x/v1/logs.
         */
        @POST("/jackpotlog{apiMode}/v1/logs")
        fun postJackpotLog(@Path("apiMode", encoded = true) apiMode: String, @Body body: JackpotBody?): ApiCall<JackpotResponse>
    }
}
