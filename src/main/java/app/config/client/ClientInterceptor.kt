package app.config.client

import app.config.ServerSpec
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the server's client headers to every request. They are read per request, because they
 * follow the login state.
 */
class ClientInterceptor(private val serverSpec: ServerSpec) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        // OkHttp hands only IOExceptions to the call's failure callback.
        val headers = try {
            serverSpec.client.headers
        } catch (e: RuntimeException) {
            throw IOException(e.message, e)
        }
        val builder = chain.request().newBuilder()
        headers.forEach { (name, value) -> builder.header(name, value) }
        return chain.proceed(builder.build())
    }
}
