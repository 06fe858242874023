/*
 * Turns failed API calls into handling steps: handleException maps each exception type to a status
 * code, an error code and a message, then passes them to handleErrorCode. handleErrorCode logs out
 * on HTTP 401 and reports the message only for codes listed in ErrorCode. The exception is logged
 * last.
 */
package nng.api.error

import app.config.client.log.Logger
import com.navercorp.nng.android.sdk.R
import app.naverlogin.auth.NaverLoginApi
import app.lounge.ui.LoungeDialogs
import java.net.HttpURLConnection
import nng.core.LoungeInfo
import nng.util.ErrorReporter

open class ApiErrorHandler {

    val logger = Logger.create("ApiCallExceptionHandler")

    /**
     * Handle for Error Code from Server or ApiCall
     */
    open fun handleErrorCode(statusCode: Int, errorCode: Int, errorMessage: String) {

        // Logout needs an activity, so if there is no current activity a 401 leads to no logout
        // here.
        when (statusCode) {
            HttpURLConnection.HTTP_UNAUTHORIZED -> {
                LoungeDialogs.currentActivity?.let { activity ->
                    NaverLoginApi.logout(activity)
                }
            }
        }

        // Only a code listed in ErrorCode reaches ErrorReporter; any other code is handled
        // silently.
        ErrorCode.values().forEach {
            if (it.code == errorCode) {
                ErrorReporter.report(errorMessage)
                return
            }
        }
    }

    /**
     * Handle for Exception when the process of a response is failed
     */
    fun handleException(exception: Throwable) {

        val serverErrorMessage = exception.message
        val appErrorMessage =
            LoungeInfo.instance.context().resources.getString(R.string.api_error_default_message)

        // NetworkDisconnectedException and ServerException both extend ApiException, so they must
        // be checked before the general ApiException branch. Only ServerException forwards its own
        // message; every other case uses the default string resource.
        when (exception) {
            is NetworkDisconnectedException -> {
                handleErrorCode(exception.statusCode, exception.errorCode, appErrorMessage)
            }
            is ServerException -> {
                handleErrorCode(exception.statusCode, exception.errorCode, exception.errorMessage)
            }
            else -> when (exception) {
                is ApiException -> handleErrorCode(exception.statusCode, exception.errorCode, appErrorMessage)
                else -> handleErrorCode(0, 0, appErrorMessage)
            }
        }

        // For an ApiException the message is the formatted statusCode/errorCode/errorMessage
        // string, and a null message is logged as the text "null".
        logger.error(serverErrorMessage ?: "null", exception)
    }
}
