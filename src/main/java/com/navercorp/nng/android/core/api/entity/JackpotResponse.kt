package com.navercorp.nng.android.core.api.entity

/**
 * The log server's answer: code 1 means the logs are stored, 2 or more asks for one resend.
 */
class JackpotResponse(
    val code: Int = 0,
    val message: String? = null
)
