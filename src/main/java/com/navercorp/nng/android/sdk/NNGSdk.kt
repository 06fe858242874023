package com.navercorp.nng.android.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.config.ApiConfig
import app.jackpot.JackpotLogSendManager
import app.jackpot.JackpotLogSender
import app.lounge.ui.LoungeDialogs
import app.naverlogin.auth.AfterLoginProcessor
import app.naverlogin.auth.NaverLoginHelper
import app.tracking.Analytics
import app.tracking.InitEvent
import com.navercorp.nng.android.sdk.api.entity.community.SimpleUser
import com.nhn.android.naverlogin.OAuthLogin
import com.nhn.android.naverlogin.data.OAuthLoginState
import nng.api.ApiServer
import nng.api.ResultListener
import nng.api.error.ApiErrorHandler
import nng.api.service.endpoint.GameApi
import nng.core.LoungeInfo
import service.factory.ApiClientFactory

/**
 * The SDK's start. An app calls [initialize] once, on the main thread, before any other SDK call;
 * it may set LoungeDialogs.callbackListener to hear the lounge popup open and close.
 */
object NNGSdk {

    /**
     * @param servers host[:port] of each server (NNG_API, NNG_WEB, JACKPOT, NNG_ANALYTICS_API)
     */
    @JvmStatic
    fun initialize(
        context: Context,
        loungeId: String,
        clientId: String,
        clientSecret: String,
        sdkVersion: String,
        servers: Map<ApiServer, String>
    ) {
        ApiServer.configure(servers)
        LoungeInfo.instance = LoungeInfo(context, loungeId, clientId, clientSecret, sdkVersion)
        LoungeDialogs.uiHandler = Handler(Looper.getMainLooper())
        LoungeDialogs.ready = true
        JackpotLogSendManager.jackpotLogSender = JackpotLogSender(context)
        val memberReader = MemberReader(loungeId)
        NaverLoginHelper.initializeOnMainThread(context, clientId, clientSecret, memberReader, null)
        // A sign-in saved by an earlier run reads its member once, after the sign-in setup has run.
        LoungeDialogs.uiHandler.post {
            if (OAuthLogin.getInstance().getState(context) == OAuthLoginState.OK) memberReader.process {}
        }
        Analytics.logEvent(InitEvent.INIT_TRACKING)
    }

    /** After each sign-in (and at the start, for a saved one), reads the signed-in member of the lounge into LoungeDialogs.currentUser. */
    private class MemberReader(private val loungeId: String) : AfterLoginProcessor {
        override fun process(done: () -> Unit) {
            ApiClientFactory.get().createService(GameApi, ApiConfig.DEFAULT).getLoungeMe(loungeId).enqueue(
                object : ResultListener<SimpleUser>() {
                    override fun onResponse(result: SimpleUser) {
                        LoungeDialogs.currentUser = result
                        done()
                    }
                },
                object : ApiErrorHandler() {
                    override fun handleErrorCode(statusCode: Int, errorCode: Int, errorMessage: String) {
                        super.handleErrorCode(statusCode, errorCode, errorMessage)
                        done()
                    }
                })
        }

        override fun onLogout() {
            LoungeDialogs.currentUser = null
        }
    }
}
