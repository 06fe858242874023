/*
 * Decides which service method return types get a custom adapter. WebViewCall goes to
 * WebViewCallAdapter. ApiCall is unwrapped into its body type plus two flags for ApiCallAdapter.
 * Any other type returns null, so Retrofit asks the next factory. The flags record which wrapper,
 * if any, the declared type argument used.
 */
package app.network.call

import app.config.ApiConfig
import app.sdk.lounge.android.core.api.client.WebViewCallAdapter
import nng.api.ApiCall
import com.navercorp.nng.android.core.api.entity.WebViewCall
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import javax.xml.transform.Result
import retrofit2.CallAdapter
import retrofit2.Response
import retrofit2.Retrofit

class ApiCallAdapterFactory(val apiOptions: ApiConfig) : CallAdapter.Factory() {

    companion object {}

    override fun get(returnType: Type, annotations: Array<Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        val rawType = CallAdapter.Factory.getRawType(returnType)

        val apiCallClass = ApiCall::class.java
        val webViewCallClass = WebViewCall::class.java
        when (rawType) {
            apiCallClass, webViewCallClass -> {
                // WebViewCall is handled before the generic check, so it may be declared without a
                // type argument.
                if (rawType == webViewCallClass) {
                    return WebViewCallAdapter(retrofit, webViewCallClass)
                } else if (returnType !is ParameterizedType) {
                    throw IllegalStateException("ApiCall must have generic type (e.g., ApiCall<ResponseBody>)")
                }

                // Generic type is wrapped by ApiCall<T> or ApiCall<? extends T>.
                var responseType = CallAdapter.Factory.getParameterUpperBound(0, returnType)
                val responseRawType = CallAdapter.Factory.getRawType(responseType)

                // The defaults describe a bare body: ApiCall<Foo> yields responseType Foo,
                // isBodyType true and isResultType false.
                var isBodyType = true
                var isResultType = false

                // ApiCall<Response<Foo>> yields Foo with isBodyType false, while a Response
                // without a type argument fails the check below with IllegalStateException.
                if (responseRawType == Response::class.java) {
                    // Generic type is wrapped by Response<T> or Response<? extends T>.
                    check(responseType is ParameterizedType) { "Response must be parameterized as Response<Foo> or Response<? extends Foo>" }
                    responseType = CallAdapter.Factory.getParameterUpperBound(0, responseType)
                    isBodyType = false
                } else if (responseRawType == Result::class.java) {
                    // Generic type is wrapped by Result<T> or Result<? extends T>.
                    check(responseType is ParameterizedType) { "Result must be parameterized as Result<Foo> or Result<? extends Foo>" }
                    responseType = CallAdapter.Factory.getParameterUpperBound(0, responseType)
                    isBodyType = false
                    isResultType = true
                }

                // The arguments follow the constructor's order: responseType, isResultType,
                // isBodyType.
                return ApiCallAdapter<Any>(responseType, isResultType, isBodyType, apiOptions)
            }
            else -> return null
        }
    }
}
