/*
 * Rewrites each outgoing request's URL to the string RequestSigner.signUrl returns and leaves the
 * rest of the request as it was.
 */
package app.network

import app.signing.RequestSigner
import okhttp3.Interceptor
import okhttp3.Response

class MacSigningInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val requestBuilder = originalRequest.newBuilder()

        val url = try {
            RequestSigner.signUrl(originalRequest.url().toString())
        } catch (e: Exception) {
            MacKeyHolder.HMAC_LOGGER.logError(e)
            originalRequest.url().toString()
        }

        requestBuilder.url(url)

        return chain.proceed(requestBuilder.build())
    }
}
