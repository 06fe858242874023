package app.sdk.lounge.android.core.api.client

import com.navercorp.nng.android.core.api.entity.WebViewCall
import java.lang.reflect.Type
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Retrofit

/**
 * Turns an endpoint into the URL it addresses; the request is never run, so no interceptor
 * (headers, signing) applies.
 */
class WebViewCallAdapter(
    private val retrofit: Retrofit,
    private val type: Class<WebViewCall>
) : CallAdapter<ResponseBody, WebViewCall> {

    override fun responseType(): Type = ResponseBody::class.java

    override fun adapt(call: Call<ResponseBody>): WebViewCall = WebViewCall(call.request().url().toString())
}
