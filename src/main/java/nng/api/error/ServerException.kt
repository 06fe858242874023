/*
 * ApiException whose own message handleException passes on unchanged.
 */
package nng.api.error

class ServerException(statusCode: Int, errorCode: Int, errorMessage: String) : ApiException(statusCode, errorCode, errorMessage)
