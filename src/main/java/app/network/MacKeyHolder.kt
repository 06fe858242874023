package app.network

import app.sdk.lounge.android.core.api.client.log.Logger

/**
 * Shared logger for signing failures, used by MacSigningInterceptor when signUrl throws.
 */
internal object MacKeyHolder {
    val HMAC_LOGGER = Logger.create("NNGHmacUtil")
}
