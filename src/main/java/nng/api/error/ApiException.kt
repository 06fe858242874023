/*
 * Base IOException for API failures. Its message is fixed at construction even if the mutable
 * fields change later.
 */
package nng.api.error

import java.io.IOException

open class ApiException(
    var statusCode: Int,
    var errorCode: Int,
    var errorMessage: String
) : IOException(String.format("statusCode=%d, errorCode=%d, errorMessage=%s", statusCode, errorCode, errorMessage))
