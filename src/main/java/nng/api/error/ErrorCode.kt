/*
 * Lists the error codes that ApiErrorHandler forwards to ErrorReporter.
 */
package nng.api.error

enum class ErrorCode(val code: Int) {
    COMMON_ERROR(90000)
}
