package com.navercorp.nng.android.core.api.entity

/**
 * Body of a log upload: the sender's request params (device_id, ...) and the events, each a map
 * with its event_time and extra.
 */
class JackpotBody(
    val params: Map<String, Any?> = emptyMap(),
    val events: List<Map<String, Any?>> = emptyList()
)
