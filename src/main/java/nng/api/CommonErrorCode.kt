package nng.api

/**
 * Status codes the client gives failures that never reached a server answer. They are no HTTP
 * statuses, so none of them is taken for a 401.
 */
enum class CommonErrorCode(private val code: Int) {
    NETWORK_DISCONNECTED(-1);

    fun code(): Int = code
}
