/*
 * Describes the HTTPS web-page requests on the web server, returning WebViewCall rather than
 * ApiCall.
 */
package nng.api.service.endpoint

import app.config.ApiProtocol
import app.config.ServerSpec
import app.config.request.TypedRequest
import com.navercorp.nng.android.core.api.entity.WebViewCall
import nng.api.ApiServer
import retrofit2.http.GET
import retrofit2.http.Path

object WebViewApi : TypedRequest<WebViewApi.WebViewService> {

    override val protocol: ApiProtocol
        get() = ApiProtocol.HTTPS
    override val serverSpec: ServerSpec
        get() = ApiServer.NNG_WEB
    override val responseType: Class<WebViewService>
        get() = WebViewService::class.java

    interface WebViewService {
        /**
         * Fixed path with no parameters.
         */
        @GET("/sdkDetail")
        fun getSdkDetail(): WebViewCall

        /**
         * BoardApi.getWebView calls this with the lounge id resolved for LoungeKind.NNG and the
         * feed id it was given.
         */
        @GET("/sdk_lounge/{loungeId}/board/detail/{feedId}")
        fun getBoardDetail(
            @Path("loungeId") loungeId: String,
            @Path("feedId") feedId: Long
        ): WebViewCall
    }
}
