package com.navercorp.nng.android.sdk.api.entity.paging

/**
 * A page of results: the converter decodes the whole answer ({"content":[...],"paging":{...}})
 * into a Pageable type.
 */
interface Pageable {
    val paging: Paging?
}

class Paging(
    val offset: Int = 0,
    val limit: Int = 0,
    val totalCount: Int = 0
)
