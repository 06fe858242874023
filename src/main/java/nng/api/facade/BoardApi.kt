/*
 * Builds board calls for the lounge resolved for LoungeKind.NNG, using the resolver held by the
 * base facade. Each call creates a fresh service from ApiClientFactory with ApiConfig.DEFAULT.
 */
package nng.api.facade

import android.app.Activity
import android.content.Context
import service.factory.ApiClientFactory
import app.config.ApiConfig
import com.navercorp.nng.android.core.api.entity.WebViewCall
import com.navercorp.nng.android.sdk.api.entity.community.Boards
import com.nhn.android.naverlogin.OAuthLogin
import com.nhn.android.naverlogin.data.OAuthLoginState
import nng.api.ApiCall
import nng.api.service.endpoint.LoungeApi
import nng.api.service.endpoint.WebViewApi
import nng.core.lounge.LoungeKind

class BoardApi : BaseApiFacade() {

    companion object

    fun getBoards(context: Context): ApiCall<Boards> {
        val service = ApiClientFactory.get().createService(LoungeApi, ApiConfig.DEFAULT)

        // The login state is read on every call, so one instance switches between the two board
        // endpoints after login or logout. Both endpoints take the same lounge id and return
        // Boards.
        return if (OAuthLogin.getInstance().getState(context) == OAuthLoginState.OK) {
            service.getNaverBoards(api.resolve(LoungeKind.NNG).id)
        } else {
            service.getLoungeBoards(api.resolve(LoungeKind.NNG).id)
        }
    }

    /**
     * activity is not used; the detail page is chosen only by the resolved lounge id and feedId.
     */
    fun getWebView(activity: Activity, feedId: Long): WebViewCall {
        return ApiClientFactory.get().createService(WebViewApi, ApiConfig.DEFAULT)
            .getBoardDetail(api.resolve(LoungeKind.NNG).id, feedId)
    }
}
