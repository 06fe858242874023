/*
 * ApiException for lost connectivity: the status comes from a shared common code, and errorCode is
 * always 0.
 */
package nng.api.error

import nng.api.CommonErrorCode

class NetworkDisconnectedException(errorMessage: String) :
    ApiException(CommonErrorCode.NETWORK_DISCONNECTED.code(), 0, errorMessage)
