/*
 * Describes the HTTPS lounge community calls on the main API server: boards, feeds, board
 * authority, writing a feed and looking up a feed id. Board and feed listings come in pairs whose
 * paths differ only in the second segment, and BoardApi picks between the board pair by OAuth
 * login state.
 */
package nng.api.service.endpoint

import app.config.ApiProtocol
import app.config.ServerSpec
import app.config.request.TypedRequest
import com.navercorp.nng.android.sdk.api.entity.community.BoardAuthority
import com.navercorp.nng.android.sdk.api.entity.community.Boards
import com.navercorp.nng.android.sdk.api.entity.community.FeedId
import com.navercorp.nng.android.sdk.api.entity.community.FeedSimpleWriteParam
import com.navercorp.nng.android.sdk.api.entity.community.FeedWriteResponse
import com.navercorp.nng.android.sdk.api.entity.community.Feeds
import nng.api.ApiCall
import nng.api.ApiServer
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

object LoungeApi : TypedRequest<LoungeApi.LoungeService> {

    override val protocol: ApiProtocol
        get() = ApiProtocol.HTTPS
    override val serverSpec: ServerSpec
        get() = ApiServer.NNG_API
    override val responseType: Class<LoungeService>
        get() = LoungeService::class.java

    interface LoungeService {
        /**
         * Board list under the nng_main_sdk prefix; BoardApi uses it when the login state is not
         * OK.
         */
        @GET("/nng_main_sdk/nng_main_sdk/sdk/v1/lounges/{loungeId}/boards")
        fun getLoungeBoards(@Path("loungeId") loungeId: String): ApiCall<Boards>

        /**
         * Query parameters are appended in parameter order, then the map entries, so boardId 3,
         * orderType "a" and map {"k": "v"} give feeds?boardId=3&orderType=a&k=v.
         */
        @GET("/nng_main_sdk/nng_main_sdk/sdk/v1/lounges/{loungeId}/feeds")
        fun getLoungeFeeds(@Path("loungeId") loungeId: String, @Query("boardId") boardId: Int, @Query("orderType") orderType: String, @QueryMap queryMap: Map<String?, String?>): ApiCall<Feeds>

        /**
         * Reads the board authority that applies to one feed in the lounge, keyed by both path
         * ids.
         */
        @GET("/nng_main_sdk/nng_main_sdk/sdk/v1/lounges/{loungeId}/feeds/{feedId}/board-authority")
        fun getBoardAuthority(@Path("loungeId") loungeId: String, @Path("feedId") feedId: Long): ApiCall<BoardAuthority>

        /**
         * Posts FeedSimpleWriteParam and gets FeedWriteResponse back.
         */
        @POST("/nng_main_sdk/nng_naver_sdk/sdk/v1/lounges/{loungeId}/feeds")
        fun writeFeed(@Path("loungeId") loungeId: String, @Body param: FeedSimpleWriteParam): ApiCall<FeedWriteResponse>

        /**
         * Same query as getLoungeBoards under the other prefix; BoardApi uses it when the OAuth
         * state is OK.
         */
        @GET("/nng_main_sdk/nng_naver_sdk/sdk/v1/lounges/{loungeId}/boards")
        fun getNaverBoards(@Path("loungeId") loungeId: String): ApiCall<Boards>

        /**
         * Counterpart of getLoungeFeeds under the other prefix, with the same query layout.
         */
        @GET("/nng_main_sdk/nng_naver_sdk/sdk/v1/lounges/{loungeId}/feeds")
        fun getNaverFeeds(@Path("loungeId") loungeId: String, @Query("boardId") boardId: Int, @Query("orderType") orderType: String, @QueryMap queryMap: Map<String?, String?>): ApiCall<Feeds>

        /**
         * Maps a temporary feed id to a FeedId. It lives under a different v1 community path from
         * the other calls.
         */
        @GET("/nng_main_sdk/nng_main_sdk/nng_main/v1/community/lounge/{loungeId}/tempFeed/{tempFeedId}/feedId")
        fun getTempFeedId(@Path("loungeId") loungeId: String, @Path("tempFeedId") tempFeedId: Long): ApiCall<FeedId>
    }
}
