/*
 * Describes the HTTPS banner and downtime reads for a lounge on the main API server.
 */
package nng.api.service.endpoint

import app.config.ApiProtocol
import app.config.ServerSpec
import app.config.request.TypedRequest
import com.navercorp.nng.android.sdk.api.entity.banner.BannerResponse
import nng.api.ApiCall
import nng.api.ApiServer
import retrofit2.http.GET
import retrofit2.http.Path

object BannerApi : TypedRequest<BannerApi.BannerService> {

    override val protocol: ApiProtocol
        get() = ApiProtocol.HTTPS
    override val serverSpec: ServerSpec
        get() = ApiServer.NNG_API
    override val responseType: Class<BannerService>
        get() = BannerService::class.java

    interface BannerService {
        /**
         * Both calls use v2 paths and return BannerResponse, so downtime data is read through the
         * banner model. loungeId is path-escaped by Retrofit.
         */
        @GET("/nng_main_sdk/nng_main_sdk/sdk/v2/lounges/{loungeId}/banners")
        fun getBanners(@Path("loungeId") loungeId: String): ApiCall<BannerResponse>

        @GET("/nng_main_sdk/nng_main_sdk/sdk/v2/lounges/{loungeId}/downtime")
        fun getDowntime(@Path("loungeId") loungeId: String): ApiCall<BannerResponse>
    }
}
