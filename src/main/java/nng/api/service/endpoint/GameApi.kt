/*
 * Describes the HTTPS calls on the main API server that read or create the current member's lounge
 * entry and register a game user.
 */
package nng.api.service.endpoint

import app.config.ApiProtocol
import app.config.ServerSpec
import app.config.request.TypedRequest
import com.navercorp.nng.android.sdk.api.entity.community.GameIdParam
import com.navercorp.nng.android.sdk.api.entity.community.SimpleLounge
import com.navercorp.nng.android.sdk.api.entity.community.SimpleUser
import nng.api.ApiCall
import nng.api.ApiServer
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

object GameApi : TypedRequest<GameApi.GameService> {

    override val protocol: ApiProtocol
        get() = ApiProtocol.HTTPS
    override val serverSpec: ServerSpec
        get() = ApiServer.NNG_API
    override val responseType: Class<GameService>
        get() = GameService::class.java

    interface GameService {
        /**
         * Shares its path with postLoungeMe; the HTTP method alone decides whether SimpleUser is
         * read or SimpleLounge is returned.
         */
        @GET("/nng_main_sdk/nng_naver_sdk/sdk/v1/member/lounges/{loungeId}/me")
        fun getLoungeMe(@Path("loungeId") loungeId: String): ApiCall<SimpleUser>

        /**
         * The game id travels in the GameIdParam body, and the Void result means no response body
         * is expected.
         */
        @POST("/nng_main_sdk/nng_naver_sdk/sdk/v1/lounges/{loungeId}/gameUsers")
        fun joinGame(@Path("loungeId") loungeId: String, @Body param: GameIdParam): ApiCall<Void>

        /**
         * Same path as getLoungeMe, but as a POST with no body, returning SimpleLounge.
         */
        @POST("/nng_main_sdk/nng_naver_sdk/sdk/v1/member/lounges/{loungeId}/me")
        fun postLoungeMe(@Path("loungeId") loungeId: String): ApiCall<SimpleLounge>
    }
}
