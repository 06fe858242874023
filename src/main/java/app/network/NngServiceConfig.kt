/*
 * A lighter setup than DefaultApiConfig: it uses the same ApiCallAdapterFactory, but Retrofit's
 * stock Gson converter, no interceptors (so URLs go out unsigned) and no extra headers.
 */
package app.network

import app.config.ApiConfig
import app.config.client.NetworkClient
import app.network.call.ApiCallAdapterFactory
import okhttp3.Interceptor
import retrofit2.CallAdapter
import retrofit2.converter.gson.GsonConverterFactory

object NngServiceConfig : NetworkClient {
    override fun createCallAdapterFactory(apiOptions: ApiConfig): CallAdapter.Factory = ApiCallAdapterFactory(apiOptions)
    override fun getConverterFactory() = GsonConverterFactory.create()
    override fun getInterceptors(): MutableList<Interceptor> = ArrayList()
    override fun getHeaders(): Map<String, String> = emptyMap()
}
