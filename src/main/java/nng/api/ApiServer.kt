package nng.api

import app.config.ServerSpec
import app.config.client.NetworkClient
import app.network.DefaultApiConfig
import app.network.NngServiceConfig

/**
 * The servers the SDK talks to. No host is built in: the SDK's start sets each one's host[:port]
 * (no scheme; the request's ApiProtocol gives it) through [configure]. A server used before it is
 * configured fails with IllegalStateException.
 */
enum class ApiServer(private val networkClient: NetworkClient) : ServerSpec {
    NNG_API(DefaultApiConfig),
    NNG_WEB(DefaultApiConfig),
    JACKPOT(NngServiceConfig),
    NNG_ANALYTICS_API(NngServiceConfig);

    @Volatile
    private var host: String? = null

    fun configure(hostPort: String) {
        host = hostPort
    }

    override fun getBaseUrl(): String = host ?: throw IllegalStateException("$name server is not configured")

    override fun getClient(): NetworkClient = networkClient

    companion object {
        /**
         * Sets the host[:port] of each server in the map, e.g. NNG_API to "api.example.com" or
         * "localhost:8443".
         */
        @JvmStatic
        fun configure(servers: Map<ApiServer, String>) {
            servers.forEach { (server, hostPort) -> server.configure(hostPort) }
        }
    }
}
