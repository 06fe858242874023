/*
 * Describes the HTTPS multipart photo upload on the main API server.
 */
package nng.api.service.endpoint

import app.config.ApiProtocol
import app.config.ServerSpec
import app.config.request.TypedRequest
import com.navercorp.nng.android.sdk.api.entity.photo.PhotoUploadResponse
import nng.api.ApiCall
import nng.api.ApiServer
import okhttp3.MultipartBody
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

object PhotoApi : TypedRequest<PhotoApi.PhotoService> {

    override val protocol: ApiProtocol
        get() = ApiProtocol.HTTPS
    override val serverSpec: ServerSpec
        get() = ApiServer.NNG_API
    override val responseType: Class<PhotoService>
        get() = PhotoService::class.java

    interface PhotoService {
        @Multipart
        @POST("/nng_main_sdk/nng_naver_sdk/nng_main/v1/remote/photo/upload")
        fun uploadPhoto(@Part file: MultipartBody.Part) : ApiCall<List<PhotoUploadResponse>>
    }
}
