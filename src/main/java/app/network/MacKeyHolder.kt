/*
 * Holds the shared logger that MacSigningInterceptor writes URL signing failures to.
 */
package app.network

import app.config.client.log.Logger

internal object MacKeyHolder {
    val HMAC_LOGGER = Logger.create("NNGHmacUtil")
}
