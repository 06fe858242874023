/*
 * Supplies the network setup used for API calls: ApiCallAdapterFactory wraps the calls,
 * ConverterFactory handles JSON bodies, and a single MacSigningInterceptor signs URLs. The header
 * map is rebuilt on every getHeaders call. It carries a user agent, plus the client id and secret
 * that LoungeInfo resolves for LoungeKind.NNG. A bearer token is added whenever the OAuth login
 * state reads OK at that moment, so a login or logout changes the next header set.
 */
package app.network

import app.naverlogin.auth.NaverLoginHelper
import app.config.ApiConfig
import app.config.client.NetworkClient
import app.lounge.ui.LoungeDialogs
import app.network.call.ApiCallAdapterFactory
import app.network.convert.ConverterFactory
import nng.core.LoungeInfo
import nng.core.lounge.LoungeKind
import com.nhn.android.naverlogin.OAuthLogin
import com.nhn.android.naverlogin.data.OAuthLoginState
import okhttp3.Interceptor
import retrofit2.CallAdapter

object DefaultApiConfig : NetworkClient {

    override fun createCallAdapterFactory(apiOptions: ApiConfig): CallAdapter.Factory {
        return ApiCallAdapterFactory(apiOptions)
    }

    override fun getConverterFactory() : ConverterFactory {

        return ConverterFactory()
    }

    override fun getInterceptors(): MutableList<Interceptor> {
        // A new list is built on each call, so a caller can add to it without affecting later
        // calls.
        val interceptors = ArrayList<Interceptor>()
        interceptors.add(MacSigningInterceptor())
        return interceptors
    }

    override fun getHeaders(): Map<String, String> {
        val headers = LinkedHashMap<String, String>()
        headers.put("User-Agent", String.format("%s  NAVER(client; glink; 100; %s)", System.getProperty("http.agent"), LoungeInfo.instance.version))
        headers.put("X-Naver-Client-Id", LoungeInfo.instance.resolve(LoungeKind.NNG).clientId)
        headers.put("X-Naver-Client-Secret", LoungeInfo.instance.resolve(LoungeKind.NNG).clientSecret)

        // Authorization is added only when the login state is OK (read through the current activity,
        // or the app's context when none is current). Otherwise the request goes out without it.
        (LoungeDialogs.currentActivity ?: LoungeInfo.instance.context()).let{ context ->
            if (OAuthLogin.getInstance().getState(context) === OAuthLoginState.OK) {
                // This check runs only in the logged-in branch, so a missing NaverLoginHelper
                // makes header building fail only while the login state is OK.
                if (NaverLoginHelper.instance == null) {
                    throw IllegalStateException("Not Initialized NaverLogin")
                }
                val accessToken: String = OAuthLogin.getInstance().getAccessToken(context)
                headers.put("Authorization", "Bearer $accessToken")
            }
        }
        return headers
    }
}
