/*
 * Creates a Retrofit service for a TypedRequest. The base URL comes from the request's protocol
 * and serverSpec, the converter and call adapter from serverSpec.client, and the timeouts from
 * ApiConfig. Every call builds a new OkHttpClient and Retrofit, adding ClientInterceptor first and
 * the client's own interceptors after it in list order. Callers reach the shared instance through
 * get(), which goes via Holder.
 */
package service.factory

import app.config.ApiConfig
import app.config.client.ClientInterceptor
import app.config.request.TypedRequest
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit

/**
 * Request class 입력받아서 처리해주는 client 객체 생성하는 Factory class
 */
class ApiClientFactory {

    fun <T: Any> createService(service: TypedRequest<T>, apiOptions: ApiConfig): T {
        val protocol = service.protocol
        val serverSpec = service.serverSpec

        val retrofitBuilder: Retrofit.Builder = Retrofit.Builder()
                .baseUrl("${protocol.toString().lowercase(Locale.getDefault())}://${serverSpec.baseUrl}")
                .addConverterFactory(serverSpec.client.converterFactory)
                .addCallAdapterFactory(serverSpec.client.createCallAdapterFactory(ApiConfig.DEFAULT))

        val okHttpBuilder: OkHttpClient.Builder = OkHttpClient.Builder()
                .connectTimeout(apiOptions.connectTimeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(apiOptions.readTimeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(apiOptions.writeTimeoutMs, TimeUnit.MILLISECONDS)
                .addInterceptor(ClientInterceptor(serverSpec))

        // custom interceptor 추가
        for (interceptor in serverSpec.client.interceptors) {
            okHttpBuilder.addInterceptor(interceptor)
        }

        val okHttpClient: OkHttpClient = okHttpBuilder.build()
        val retrofit: Retrofit = retrofitBuilder.client(okHttpClient).build()

        return retrofit.create(service.responseType)
    }

    class Holder {
        fun getInstance(): ApiClientFactory {
            // Creates the instance while it is still null; later calls return the stored one.
            if(instance == null){
                synchronized(this) {
                    instance = ApiClientFactory()
                    return instance!!
                }
            } else {
                return instance!!
            }
        }
    }
    companion object {
        var instance :ApiClientFactory? = null
        val holder = Holder()

        @JvmStatic
        fun get(): ApiClientFactory = holder.getInstance()
    }
}
