package nng.api

import android.os.Handler
import android.os.Looper
import app.config.ApiConfig
import app.json.GsonProvider
import com.navercorp.nng.android.sdk.api.entity.error.ErrorResponse
import java.io.IOException
import nng.api.error.ApiErrorHandler
import nng.api.error.ApiException
import nng.api.error.NetworkDisconnectedException
import nng.api.error.ServerException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Wraps a Retrofit call. The result is the body, or the whole Response when !isBodyType.
 * A non-2xx answer becomes a ServerException carrying the server's errorCode and errorMessage; a
 * transport failure becomes a NetworkDisconnectedException.
 */
class ApiCall<T>(
    private val call: Call<T>,
    private val isBodyType: Boolean,
    private val isResultType: Boolean,
    private val apiOptions: ApiConfig
) {

    /**
     * Runs the call in the background; listener and errorHandler are called on the main thread.
     */
    fun enqueue(listener: ResultListener<T>, errorHandler: ApiErrorHandler) {
        call.enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                if (response.isSuccessful) {
                    val result = result(response)
                    mainHandler.post { listener.onResponse(result) }
                } else {
                    val error = serverException(response)
                    mainHandler.post { errorHandler.handleException(error) }
                }
            }

            override fun onFailure(call: Call<T>, t: Throwable) {
                val error = transportException(t)
                mainHandler.post { errorHandler.handleException(error) }
            }
        })
    }

    /**
     * Runs the call on the calling thread. Throws NetworkDisconnectedException when the server
     * cannot be reached, ServerException on a non-2xx answer, and the converter's exception when
     * the body cannot be decoded.
     */
    @Throws(IOException::class)
    fun execute(): T? {
        val response = try {
            call.execute()
        } catch (e: IOException) {
            throw transportException(e)
        }
        if (!response.isSuccessful) {
            throw serverException(response)
        }
        return result(response)
    }

    fun cancel() {
        call.cancel()
    }

    @Suppress("UNCHECKED_CAST")
    private fun result(response: Response<T>): T = if (isBodyType) response.body() as T else response as T

    private fun transportException(t: Throwable): Throwable =
        if (t is IOException && t !is ApiException) NetworkDisconnectedException(t.message ?: t.toString()) else t

    private fun serverException(response: Response<T>): ServerException {
        val error: ErrorResponse? = try {
            response.errorBody()?.use { GsonProvider.feedGson.fromJson(it.charStream(), ErrorResponse::class.java) }
        } catch (e: Exception) {
            null
        }
        // Gson may leave errorMessage null although the type says otherwise.
        val message: String? = error?.errorMessage
        return ServerException(response.code(), error?.errorCode ?: 0, message ?: response.message())
    }

    companion object {
        private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    }
}
