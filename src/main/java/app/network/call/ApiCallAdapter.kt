/*
 * Reports the already unwrapped body type to Retrofit, which uses it to choose the body converter.
 * It then wraps each Retrofit Call in an ApiCall that carries the factory's two flags and the
 * ApiConfig.
 */
package app.network.call

import app.config.ApiConfig
import nng.api.ApiCall
import java.lang.reflect.Type
import retrofit2.Call
import retrofit2.CallAdapter

class ApiCallAdapter<T>(
        private val responseType: Type,
        val isResultType: Boolean,
        val isBodyType: Boolean,
        val apiOptions: ApiConfig
) : CallAdapter<T, ApiCall<T>> {

    override fun responseType(): Type {
        return responseType
    }

    override fun adapt(call: Call<T>): ApiCall<T> {
        return ApiCall(call, isBodyType, isResultType, apiOptions)
    }
}
